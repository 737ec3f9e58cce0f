package com.ellerel.app.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.ellerel.app.core.NativeCore

/**
 * Notifies the embedded core when the wall clock is set, by matching on
 * [Intent.getAction] directly.
 *
 *  • `ACTION_TIME_CHANGED` (`TIME_SET`): the user set/changed the wall clock.
 *    TLS checks a peer certificate's validity window against system time, so a
 *    wrong clock can make the handshake reject an otherwise-correct
 *    certificate; the core is told once the clock has been set.
 *
 * Dynamic registration works here: `ACTION_TIME_CHANGED` is exempt from the
 * API 26 implicit-broadcast restriction.
 */
class ClockSyncReceiver(
    private val notify: () -> Int = { NativeCore.notifyClockSynced() },
    private val log: (Int) -> Unit = { rc -> android.util.Log.i(TAG, "time changed; notifyClockSynced=$rc") },
) : BroadcastReceiver() {

    companion object {
        private const val TAG = "ClockSync"

        /** Pure predicate, extracted so it is unit-testable without an Android runtime. */
        fun accepts(action: String?): Boolean = action == Intent.ACTION_TIME_CHANGED

        /** The exact action set to bind dynamically. */
        fun filter(): IntentFilter = IntentFilter(Intent.ACTION_TIME_CHANGED)

        /** Register with the Android 13 export flag only where the API demands it. */
        fun register(context: Context, receiver: BroadcastReceiver) {
            // Android 13 added export flags for dynamic receivers. RECEIVER_NOT_EXPORTED limits
            // delivery to the system and this app, and the system still sends TIME_SET.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter(), Context.RECEIVER_NOT_EXPORTED)
            } else {
                // Older releases have no flag overload, so this registration is exported by
                // default.
                context.registerReceiver(receiver, filter())
            }
        }

        /**
         * Unregister, tolerant of a never-bound/already-unbound receiver so a
         * paired register/unregister is crash-free.
         */
        fun unregister(context: Context, receiver: BroadcastReceiver) {
            // unregisterReceiver throws for a receiver that is not registered. Any Throwable is
            // logged and swallowed, so calling this twice is harmless.
            try {
                context.unregisterReceiver(receiver)
            } catch (t: Throwable) {
                android.util.Log.w(TAG, "unregister: ${t.message}")
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action returns early, and notify is never called.
        if (!accepts(intent?.action)) return
        // The core's return code is only logged.
        log(notify())
    }
}
