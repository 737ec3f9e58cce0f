/*
 * Stores the cloud URL only as returned by PortalConfig.sanitize, never the raw input.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

internal suspend fun MutablePreferences.setCloudUrl(url: String) {
    this[Keys.CLOUD_URL] = com.ellerel.app.cloud.PortalConfig.sanitize(url)
}
