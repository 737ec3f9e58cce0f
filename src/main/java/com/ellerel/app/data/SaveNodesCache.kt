package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

/**
 * Write the cached node list as a JSON array string.
 */
internal suspend fun MutablePreferences.saveNodesCache(arr: org.json.JSONArray) {
    // Replaces any earlier cached list outright; nothing is merged with it.
    this[Keys.NODES_CACHE] = arr.toString()
}
