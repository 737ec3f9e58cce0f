package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

/**
 * Persist or clear the terminal auth END code. A blank code clears it together
 * with the stored auth fatal reason fields; setting it also drops WANT_CONNECTED.
 */
internal suspend fun MutablePreferences.setAuthTerminalHold(endCode: String) {
    // Whitespace-only codes count as blank, so they clear instead of storing.
    if (endCode.isBlank()) {
        remove(Keys.AUTH_TERMINAL_END)
        remove(Keys.AUTH_FATAL_REASON)
        remove(Keys.AUTH_FATAL_AUTH_CODE)
        remove(Keys.AUTH_FATAL_FAIL_CODE)
    } else {
        this[Keys.AUTH_TERMINAL_END] = endCode
        // Clearing the hold leaves WANT_CONNECTED untouched; it is never set back to true here.
        this[Keys.WANT_CONNECTED] = false
    }
}
