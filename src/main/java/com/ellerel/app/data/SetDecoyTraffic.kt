/*
 * Overwrites the DECOY_TRAFFIC key on the given MutablePreferences; other keys stay unchanged.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

/**
 * Persist the decoy/cover-traffic toggle.
 */
internal suspend fun MutablePreferences.setDecoyTraffic(on: Boolean) {
    this[Keys.DECOY_TRAFFIC] = on
}
