package com.ellerel.app.mifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.mifi.MiFiPowerPlan.WifiPower
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.share.RootShell
import com.ellerel.app.share.VpnShareIfaces
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Power control for the MiFi hotspot:
 *  - Wi-Fi radio transmit power via a root script.
 *  - Auto-shutdown via the OEM soft-AP tool, recomputed on plug/unplug.
 *  - Idle sleep: when MiFiPowerPlan.isIdleShutdown() says so, stop the VPN
 *    and turn Wi-Fi off. A wake event (MiFi key press, screen on) brings
 *    everything back up.
 *
 * All device shell goes through RootShell.
 */
object MiFiPower {

    private const val TAG = "MiFiPower"
    private const val POLL_MS = 10_000L

    // True when MiFi support is enabled and the OEM command tool exists.
    fun supported(): Boolean = FeatureFlags.mifiEnabled &&
        File("/system/bin/ktecmdexec").exists()

    // ── transmit power ─────────────────────────────────────────────────

    // Called right before/after any USER-initiated hotspot radio change;
    // the idle check looks at the time since the last one. Timer-driven
    // applies (auto-shutdown) don't call this.
    @Volatile private var lastUserChangeAt = 0L

    fun noteUserHotspotChange() {
        lastUserChangeAt = SystemClock.elapsedRealtime()
    }

    fun read(): WifiPower =
        WifiPower.fromProp(RootShell.exec("getprop persist.sys.wifipa.level", 4_000).output.trim())

    // Runs the transmit power script; true when it reports success.
    fun applyWifiPower(level: WifiPower): Boolean {
        if (!supported()) return false
        if (!RootShell.probe().rooted) return false
        // Stamped before and after the script, which can run up to 60 s, so a tick during the run
        // and the idle window after it both count from a fresh user change.
        noteUserHotspotChange()
        val r = RootShell.exec(MiFiPowerPlan.wifiPowerScript(level), 60_000)
        noteUserHotspotChange()
        // Success is taken from the script's marker text, not from the exit status.
        val ok = r.output.contains("ellerel-wifipa: applied")
        ConnectionJournal.event("mifi_power", "wifi_power",
            JSONObject().put("level", level.key).put("ok", ok).put("out", r.output.trim().takeLast(120)))
        return ok
    }

    // ── auto-shutdown ──────────────────────────────────────────────────

    // Reads EXTRA_PLUGGED from the sticky battery broadcast; null when unavailable.
    private fun plugged(context: Context): Boolean? {
        return runCatching {
            // A null receiver only returns the sticky ACTION_BATTERY_CHANGED intent and registers
            // nothing; a null intent or any exception gives null (unknown).
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return null
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        }.getOrNull()
    }

    fun applyAutoShutdown(context: Context) {
        if (!supported() || !RootShell.probe().rooted) return
        val enable = MiFiPowerPlan.autoShutdownEnabled(plugged(context))
        val soft = context.applicationInfo.sourceDir
        val r = RootShell.exec(MiFiPowerPlan.softApToolCommand(soft, 600_000, enable), 20_000)
        Log.i(TAG, "auto-shutdown enabled=$enable -> ${r.output.trim()}")
        // Results reporting "unchanged" are only logged, so repeated recomputes with the same
        // state add no journal entries.
        if (!r.output.contains("unchanged")) {
            ConnectionJournal.event("mifi_power", "auto_shutdown",
                JSONObject().put("enabled", enable).put("out", r.output.trim().takeLast(160)))
        }
    }

    // ── idle VPN sleep loop ────────────────────────────────────────────

    // Callbacks supplied by the caller; this object only orchestrates them.
    class Hooks(
        val clients: () -> Int?,      // client count on ap0; null = unknown
        val stopVpn: () -> Boolean,   // true: tunnel was connected and was stopped
        val startVpn: () -> Unit,
        val wifiUpstreamOn: () -> Unit,
    )

    @Volatile var sleeping = false
        private set
    @Volatile private var waking = false   // latch: one wake chain at a time
    @Volatile private var vpnWasConnected = false
    @Volatile private var lastClientAt = 0L
    @Volatile private var apWasUp = false

    fun start(context: Context, scope: CoroutineScope, hooks: Hooks) {
        if (!supported()) return
        val appCtx = context.applicationContext
        scope.launch { applyAutoShutdown(appCtx) }
        // Plug/unplug changes whether auto-shutdown should be on — recompute it.
        val hwReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_POWER_CONNECTED ||
                    intent.action == Intent.ACTION_POWER_DISCONNECTED
                ) {
                    scope.launch {
                        // Every plug event launches its own delayed apply, so rapid plug/unplug
                        // runs several, each reading plug state when its delay ends.
                        delay(8_000)
                        applyAutoShutdown(appCtx)
                    }
                    return
                }
                val wake = MiFiPowerPlan.isWakeEvent(
                    intent.action,
                    intent.getIntExtra("ktecode", -1),
                    intent.getStringExtra("status"),
                )
                // Wake events act only while sleeping, and the waking latch keeps a second chain
                // from starting while one is running.
                if (wake && sleeping && !waking) {
                    waking = true  // latch: further wake events are ignored until this chain ends
                    scope.launch {
                        try {
                            wake(hooks, intent.action ?: "")
                        } finally {
                            // Cleared in finally, so a wake that throws or is cancelled cannot
                            // leave wake events ignored for good.
                            waking = false
                        }
                    }
                }
            }
        }
        // If registration fails, the poll loop still runs but plug and wake events are never seen.
        runCatching {
            ContextCompat.registerReceiver(appCtx, hwReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
                addAction("cn.kte.mifi.CUSTOM_KEY_PRESS")
                addAction(Intent.ACTION_SCREEN_ON)
            }, ContextCompat.RECEIVER_EXPORTED)
        }
        scope.launch {
            // Seeding the clock and AP state at start makes the first tick measure idle time from
            // launch and not see a false "AP just came up".
            lastClientAt = SystemClock.elapsedRealtime()
            apWasUp = VpnShareIfaces.ifaceUp("ap0")
            while (isActive) {
                delay(POLL_MS)
                runCatching { tick(appCtx, hooks) }.onFailure { Log.w(TAG, "tick: ${it.message}") }
            }
        }
    }

    private fun tick(context: Context, hooks: Hooks) {
        val now = SystemClock.elapsedRealtime()
        val apUp = VpnShareIfaces.ifaceUp("ap0")
        // Hotspot just came up -> the idle clock starts now.
        if (apUp && !apWasUp) lastClientAt = now
        // An unknown client count (null) counts as zero and does not refresh the idle clock.
        if (apUp && (hooks.clients() ?: 0) > 0) lastClientAt = now

        val onBattery = plugged(context)?.not()
        val idleElapsed = now - lastClientAt
        val sinceUserChange = now - lastUserChangeAt
        if (!sleeping && MiFiPowerPlan.isIdleShutdown(
                onBattery,
                apWasUp,
                apUp,
                idleElapsed,
                sinceUserChange,
            )
        ) {
            sleep(hooks)
        }
        // Updated only after the idle check, so isIdleShutdown sees the previous and current AP
        // state together.
        apWasUp = apUp
    }

    private fun sleep(hooks: Hooks) {
        sleeping = true
        // A throwing stopVpn counts as "not connected", so wake will not restart the tunnel.
        vpnWasConnected = runCatching { hooks.stopVpn() }.getOrDefault(false)
        val off = RootShell.exec("cmd wifi set-wifi-enabled disabled", 12_000)
        Log.i(TAG, "idle sleep vpnWasConnected=$vpnWasConnected wifiOff=${off.ok}")
        ConnectionJournal.event("mifi_power", "idle_sleep",
            JSONObject().put("vpn_was_connected", vpnWasConnected).put("wifi_off", off.ok))
    }

    private suspend fun wake(hooks: Hooks, trigger: String) {
        val started = SystemClock.elapsedRealtime()
        // Wait up to 45s for the hotspot interface to come back.
        while (!VpnShareIfaces.ifaceUp("ap0") &&
            SystemClock.elapsedRealtime() - started < MiFiPowerPlan.AP_WAIT_MS
        ) delay(1_000)
        // Re-read after the wait; after 45 s the wake goes on even with the hotspot still down.
        val apUp = VpnShareIfaces.ifaceUp("ap0")
        // Resetting the idle clock keeps the next tick from sleeping again straight away.
        lastClientAt = SystemClock.elapsedRealtime()
        apWasUp = apUp
        runCatching { hooks.wifiUpstreamOn() }
        // Copied, then cleared, so a later sleep records its own VPN state.
        val restore = vpnWasConnected
        sleeping = false
        vpnWasConnected = false
        if (restore) {
            delay(3_000)
            runCatching { hooks.startVpn() }
        }
        Log.i(TAG, "wake trigger=$trigger apUp=$apUp vpnRestored=$restore")
        ConnectionJournal.event("mifi_power", "wake", JSONObject()
            .put("trigger", trigger).put("ap_up", apUp).put("vpn_restored", restore)
            .put("ms", SystemClock.elapsedRealtime() - started))
    }
}
