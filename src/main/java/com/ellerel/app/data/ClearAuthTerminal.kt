/*
 * Removes the stored auth terminal end and its three fatal details from a preferences edit,
 * leaving other keys alone.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAuthTerminal(preferences: MutablePreferences) {
    preferences.remove(PrefsStore.Keys.AUTH_TERMINAL_END)
    preferences.remove(PrefsStore.Keys.AUTH_FATAL_REASON)
    preferences.remove(PrefsStore.Keys.AUTH_FATAL_AUTH_CODE)
    preferences.remove(PrefsStore.Keys.AUTH_FATAL_FAIL_CODE)
}
