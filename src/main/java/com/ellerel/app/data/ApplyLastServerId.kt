package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Запомнить id последнего выбранного сервера. */
internal fun applyLastServerId(p: MutablePreferences, id: String) {
    // Stored as given, with no trimming or blank check, unlike SSID.
    p[PrefsStore.Keys.LAST_SERVER_ID] = id
}
