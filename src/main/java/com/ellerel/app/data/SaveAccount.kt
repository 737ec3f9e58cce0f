/*
 * Writes account details into a preferences edit, keeping the username only when remember-user is
 * on.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveAccount(
    preferences: MutablePreferences,
    rememberUser: Boolean,
    username: String,
    userId: Int,
    lastVpnOk: Boolean,
) {
    if (rememberUser) {
        preferences[PrefsStore.Keys.USER] = username
    } else {
        preferences.remove(PrefsStore.Keys.USER)
    }
    preferences[PrefsStore.Keys.REMEMBER_USER] = rememberUser
    // Stored as text, e.g. 42 becomes "42", like clearSession's "0".
    preferences[PrefsStore.Keys.USER_ID] = userId.toString()
    preferences[PrefsStore.Keys.LAST_VPN_OK] = lastVpnOk
}
