package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Запомнить, какую редакцию политики конфиденциальности принял пользователь. */
internal fun applyPrivacyVersion(p: MutablePreferences, version: String) {
    // Overwrites the previous value; the string is stored untrimmed and unchecked.
    p[PrefsStore.Keys.PRIVACY_VERSION] = version
}
