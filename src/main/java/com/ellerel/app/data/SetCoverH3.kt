/*
 * Sets only COVER_H3; saveTunnelKnobs writes the same key alongside other knobs.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

internal suspend fun MutablePreferences.setCoverH3(on: Boolean) {
    this[Keys.COVER_H3] = on
}
