/*
 * Reads the stored preferences once and returns the last saved config JSON to restore, or null
 * when nothing should be restored.
 */
package com.ellerel.app.vpn

import android.util.Log
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.ReconnectPolicy
import com.ellerel.app.data.PrefsStore
import kotlinx.coroutines.flow.first

internal suspend fun ElleRelService.restoreSavedConfig(): String? {
    val saved = PrefsStore(applicationContext).flow.first()
    // A stored auth-terminal code re-arms the hold and blocks restoring the session.
    if (ReconnectPolicy.isTerminalCode(saved.authTerminalEnd)) {
        AuthHold.restore(saved.authTerminalEnd)
        Log.i("ElleRelService", "restore skipped: auth terminal ${saved.authTerminalEnd}")
        return null
    }
    // The user no longer wanting a connection, or a blank or whitespace-only saved config, also
    // yields null.
    if (!saved.wantConnected || saved.lastConfigJson.isBlank()) return null
    return saved.lastConfigJson
}
