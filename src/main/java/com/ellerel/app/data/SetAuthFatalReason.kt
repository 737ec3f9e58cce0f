/*
 * Records or clears the stored auth failure; if the normalized reason is null, all three fields
 * are removed whatever codes were passed.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.core.AuthRetryUi
import com.ellerel.app.data.PrefsStore.Keys

internal suspend fun MutablePreferences.setAuthFatalReason(
    reason: String?,
    authCode: Int?,
    authFailCode: Int,
) {
    val norm = AuthRetryUi.normalizeReason(reason)
    if (norm == null) {
        remove(Keys.AUTH_FATAL_REASON)
        remove(Keys.AUTH_FATAL_AUTH_CODE)
        remove(Keys.AUTH_FATAL_FAIL_CODE)
    } else {
        this[Keys.AUTH_FATAL_REASON] = norm
        if (authCode == null) remove(Keys.AUTH_FATAL_AUTH_CODE)
        else this[Keys.AUTH_FATAL_AUTH_CODE] = authCode.toString()
        // Zero means no fail code, so the key is removed instead of storing "0".
        if (authFailCode == 0) remove(Keys.AUTH_FATAL_FAIL_CODE)
        else this[Keys.AUTH_FATAL_FAIL_CODE] = authFailCode.toString()
    }
}
