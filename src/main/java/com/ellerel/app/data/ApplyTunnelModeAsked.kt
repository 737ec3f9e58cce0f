package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Чистое применение отметки «вопрос о режиме туннеля уже задан». */
internal fun applyTunnelModeAsked(p: MutablePreferences) {
    // Only ever sets true; this function never clears the mark.
    p[PrefsStore.Keys.TUNNEL_MODE_ASKED] = true
}
