/*
 * Stores a disconnect note and its millisecond time.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveLastDisconnect(preferences: MutablePreferences, note: String, atMillis: Long) {
    preferences[PrefsStore.Keys.LAST_DISCONNECT] = note
    // A time of 0 or less keeps any earlier stored time.
    if (atMillis > 0L) {
        preferences[PrefsStore.Keys.LAST_DISCONNECT_AT] = atMillis
    }
}
