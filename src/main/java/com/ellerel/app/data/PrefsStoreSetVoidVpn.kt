/*
 * Writes the flag unconditionally; when absent, it reads back as false.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyVoidVpn(on: Boolean) {
    this[PrefsStore.Keys.VOID_VPN] = on
}
