package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Чистое применение флага «раздавать VPN через хотспот» в [MutablePreferences]. */
internal fun applyShareVpnHotspot(p: MutablePreferences, enabled: Boolean) {
    // False is stored explicitly rather than by removing the key.
    p[PrefsStore.Keys.SHARE_VPN_HOTSPOT] = enabled
}

/** An unset flag defaults to on in router (MiFi) builds and off elsewhere. */
internal fun shareHotspotDefault(stored: Boolean?, mifiEnabled: Boolean): Boolean = stored ?: mifiEnabled
