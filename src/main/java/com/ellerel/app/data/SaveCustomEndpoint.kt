/*
 * Stores endpoint host, port, pin and SNI strings in a preferences edit and sets the preset id to
 * the fixed value "custom".
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveCustomEndpoint(
    preferences: MutablePreferences,
    host: String,
    port: String,
    pin: String,
    sni: String,
) {
    preferences[PrefsStore.Keys.PRESET_ID] = "custom"
    preferences[PrefsStore.Keys.HOST] = host
    preferences[PrefsStore.Keys.PORT] = port
    preferences[PrefsStore.Keys.PIN] = pin
    preferences[PrefsStore.Keys.SNI] = sni
}
