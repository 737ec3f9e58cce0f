/*
 * Returns the stored device id, or creates and stores a random one.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID

internal fun ensureDeviceId(preferences: MutablePreferences): String {
    val existing = preferences[PrefsStore.Keys.DEVICE_ID]
    // Blank values are treated as missing.
    if (!existing.isNullOrBlank()) return existing
    val id = "android-${UUID.randomUUID()}"
    preferences[PrefsStore.Keys.DEVICE_ID] = id
    return id
}
