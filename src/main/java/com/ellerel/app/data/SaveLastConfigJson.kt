/*
 * Stores a JSON string as-is under LAST_CONFIG_JSON; clearSession removes it.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveLastConfigJson(preferences: MutablePreferences, json: String) {
    preferences[PrefsStore.Keys.LAST_CONFIG_JSON] = json
}
