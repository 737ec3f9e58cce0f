/*
 * Resets stored session state inside a preferences edit, optionally keeping the saved username.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearSession(preferences: MutablePreferences, keepUsername: Boolean) {
    if (!keepUsername) {
        preferences.remove(PrefsStore.Keys.USER)
    }
    // The user id is written as the string "0" rather than removed, so the key stays present.
    preferences.set(PrefsStore.Keys.USER_ID, "0")
    preferences.set(PrefsStore.Keys.LAST_VPN_OK, false)
    preferences.remove(PrefsStore.Keys.FAKE_CH_B64)
    preferences.set(PrefsStore.Keys.WANT_CONNECTED, false)
    preferences.remove(PrefsStore.Keys.LAST_CONFIG_JSON)
}
