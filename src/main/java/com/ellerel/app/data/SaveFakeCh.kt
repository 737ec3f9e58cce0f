/*
 * Stores the given string under FAKE_CH_B64; clearSession removes that key.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveFakeCh(preferences: MutablePreferences, b64: String) {
    preferences[PrefsStore.Keys.FAKE_CH_B64] = b64
}
