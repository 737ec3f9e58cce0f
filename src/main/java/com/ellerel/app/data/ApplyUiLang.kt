package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Чистое применение кода языка интерфейса. */
internal fun applyUiLang(p: MutablePreferences, code: String) {
    // The code is stored as given, with no trimming or blank check.
    p[PrefsStore.Keys.UI_LANG] = code
}
