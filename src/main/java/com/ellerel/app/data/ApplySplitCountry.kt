package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Чистое применение кода сплит-страны в [MutablePreferences]. [userPicked]=true → страна выбрана
 * пользователем, флаг авто-выбора снимается; false → страна определена автоматически.
 */
internal fun applySplitCountry(p: MutablePreferences, code: String, userPicked: Boolean) {
    p[PrefsStore.Keys.SPLIT_COUNTRY] = code
    // Stored inverted: userPicked=true writes false here; the code itself is written untrimmed
    // either way.
    p[PrefsStore.Keys.SPLIT_COUNTRY_AUTO] = !userPicked
}
