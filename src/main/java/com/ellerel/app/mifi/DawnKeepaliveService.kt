/*
 * Runs a foreground service with an ongoing, silent notification while the MiFi feature flag is
 * on, and offers a prompt for battery-optimization exemption. Two process-wide flags coordinate
 * starting: start sets requested and onCreate clears it, while onCreate sets started and onDestroy
 * clears it. start does nothing while either flag is set, so repeated calls queue at most one
 * launch. With the feature flag off, every entry point stops or returns at once.
 */
package com.ellerel.app.mifi

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.ellerel.app.MainActivity
import com.ellerel.app.R
import com.ellerel.app.model.FeatureFlags

import java.util.concurrent.atomic.AtomicBoolean

class DawnKeepaliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        if (!FeatureFlags.mifiEnabled) {
            stopSelf()
            return
        }
        // onCreate and onStartCommand both post the same notification ID, so a repeat replaces the
        // notification rather than adding one.
        startForeground(NOTIF_ID, buildNotification())
        started.set(true)
        // Clearing requested here lets start run again once onDestroy has cleared started.
        requested.set(false)
        Log.i(TAG, "keepalive foreground")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!FeatureFlags.mifiEnabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIF_ID, buildNotification())
        // Sticky, so the system may recreate the service after killing it.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        started.set(false)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this,
            2,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, getString(R.string.mifi_notification_channel))
            .setContentTitle(getString(R.string.mifi_notification_title))
            .setContentText(
                getString(R.string.mifi_keepalive_text, DawnMiFi.PORT),
            )
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSilent(true)
            .build()
    }

    companion object {
        private const val TAG = "DawnKeepalive"
        private const val NOTIF_ID = 17890
        /**
         * These are static, so they describe this process only and begin false in a new process.
         */
        private val started = AtomicBoolean(false)
        private val requested = AtomicBoolean(false)

        /**
         * Reflects onCreate and onDestroy in this process, not the system's list of running
         * services.
         */
        fun isRunning(): Boolean = started.get()

        fun start(context: Context) {
            if (!FeatureFlags.mifiEnabled) return
            // compareAndSet lets only one of several concurrent callers through. For example, with
            // two calls before onCreate, the second returns here.
            if (started.get() || !requested.compareAndSet(false, true)) return
            // The service start is posted to the main looper
            Handler(Looper.getMainLooper()).post {
                try {
                    ContextCompat.startForegroundService(
                        context.applicationContext,
                        Intent(context, DawnKeepaliveService::class.java),
                    )
                } catch (t: Throwable) {
                    // Reset on failure so that a later start can retry.
                    requested.set(false)
                    Log.w(TAG, "start: ${t.message}")
                }
            }
        }

        /**
         * Leaves the flags alone; onDestroy clears started.
         */
        fun stop(context: Context) {
            try {
                context.applicationContext.stopService(
                    Intent(context, DawnKeepaliveService::class.java),
                )
            } catch (t: Throwable) {
                Log.w(TAG, "stop: ${t.message}")
            }
        }

        fun requestIgnoreBatteryOptimizations(context: Context) {
            // Returns quietly if PowerManager is missing or the app is already exempt.
            val pm = context.getSystemService(PowerManager::class.java) ?: return
            if (pm.isIgnoringBatteryOptimizations(context.packageName)) return
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                // NEW_TASK is set because context may not be an Activity. On failure the general
                // exemption list is tried, and a failure there is ignored.
                context.startActivity(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "battery settings: ${t.message}")
                try {
                    context.startActivity(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Throwable) {
                }
            }
        }
    }
}
