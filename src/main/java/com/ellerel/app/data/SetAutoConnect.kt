/*
 * Stores the auto-connect flag, overwriting any earlier value in this edit.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

internal suspend fun MutablePreferences.setAutoConnect(on: Boolean) {
    this[Keys.AUTO_CONNECT] = on
}
