/*
 * Overwrites the auto-reconnect key on the given MutablePreferences; no other key is touched.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

/**
 * Persist the auto-reconnect toggle.
 */
internal suspend fun MutablePreferences.setAutoReconnect(enabled: Boolean) {
    this[Keys.AUTO_RECONNECT] = enabled
}
