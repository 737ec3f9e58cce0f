/*
 * Blank or whitespace-only names delete the key, so later reads yield an empty username.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUsername(username: String) {
    if (username.isBlank()) {
        remove(PrefsStore.Keys.USER)
    } else {
        this[PrefsStore.Keys.USER] = username
    }
}
