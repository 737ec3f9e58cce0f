package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Чистое применение сессионного намерения в Preferences.
 *
 * При [wantConnected]=true и непустом [configJson] конфиг сохраняется в
 * [PrefsStore.Keys.LAST_CONFIG_JSON]; при [wantConnected]=false сохранённый конфиг снимается.
 */
internal fun applySessionIntent(p: MutablePreferences, wantConnected: Boolean, configJson: String?) {
    p[PrefsStore.Keys.WANT_CONNECTED] = wantConnected
    // Connecting with a null or blank config keeps the saved config rather than erasing it.
    if (wantConnected && !configJson.isNullOrBlank()) {
        p[PrefsStore.Keys.LAST_CONFIG_JSON] = configJson
    } else if (!wantConnected) {
        p.remove(PrefsStore.Keys.LAST_CONFIG_JSON)
    }
    // Начало новой сессии — сбрасываем терминальное состояние и причины фатала прошлой сессии.
    if (wantConnected) {
        // Cleared even when configJson is blank; disconnecting leaves these keys untouched.
        p.remove(PrefsStore.Keys.AUTH_TERMINAL_END)
        p.remove(PrefsStore.Keys.AUTH_FATAL_REASON)
        p.remove(PrefsStore.Keys.AUTH_FATAL_AUTH_CODE)
        p.remove(PrefsStore.Keys.AUTH_FATAL_FAIL_CODE)
    }
}
