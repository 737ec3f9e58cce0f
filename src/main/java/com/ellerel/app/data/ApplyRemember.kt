package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Запомнить флаги «помнить логин» и «помнить пароль». */
internal fun applyRemember(p: MutablePreferences, rememberUser: Boolean, rememberPassword: Boolean) {
    // Both flags are always written together, so neither keeps a stale value.
    p[PrefsStore.Keys.REMEMBER_USER] = rememberUser
    p[PrefsStore.Keys.REMEMBER_PASSWORD] = rememberPassword
}
