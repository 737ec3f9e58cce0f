/*
 * On boot and package-replace broadcasts, checks MifiGate, reads prefs and starts the keepalive
 * service off the main thread. goAsync keeps the broadcast open until the coroutine's finally
 * block calls finish, whichever early return is taken.
 */
package com.ellerel.app.mifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.ReconnectPolicy
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.model.MifiGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/** MiFi-only: keep CRC alive after reboot (VPN left off if terminal auth code). */
class DawnBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action.orEmpty()
        if (action !in ACTIONS) return
        val pending = goAsync()
        val app = context.applicationContext
        scope.launch {
            try {
                MifiGate.init(app)
                // A false refresh ends the work before prefs are read.
                if (!MifiGate.refresh(app)) {
                    Log.i(TAG, "no root — skip boot keepalive")
                    return@launch
                }
                Log.i(TAG, "boot action=$action")
                // This is null after 5000 ms without a prefs value. A null config skips both
                // checks below, so the service still starts.
                val cfg = withTimeoutOrNull(5000) { PrefsStore(app).flow.first() }
                if (cfg != null && !cfg.autoStart) {
                    Log.i(TAG, "auto_start off — skip")
                    return@launch
                }
                // A terminal auth code only restores the hold; the keepalive service is started
                // either way.
                if (cfg != null && ReconnectPolicy.isTerminalCode(cfg.authTerminalEnd)) {
                    AuthHold.restore(cfg.authTerminalEnd)
                    Log.i(TAG, "auth terminal ${cfg.authTerminalEnd} — no VPN autostart")
                }
                DawnKeepaliveService.start(app)
            } finally {
                try {
                    pending.finish()
                } catch (_: Exception) {
                }
            }
        }
    }

    companion object {
        private const val TAG = "DawnBoot"
        /**
         * Held in the companion so work outlives the receiver instance; SupervisorJob keeps one
         * failed launch from cancelling later ones.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        /**
         * Includes locked-boot and vendor quick-boot actions alongside the standard ones.
         */
        private val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
