/*
 * Overwrites the auto-start key on the given MutablePreferences and leaves other keys unchanged.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

/**
 * Persist the auto-start toggle.
 */
internal suspend fun MutablePreferences.setAutoStart(enabled: Boolean) {
    this[Keys.AUTO_START] = enabled
}
