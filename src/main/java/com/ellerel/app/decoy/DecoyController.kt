package com.ellerel.app.decoy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.ellerel.app.core.NativeCore
import com.ellerel.app.data.PrefsStore

import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Device-side controller for decoy background traffic:
 *
 *  - registers for screen / Doze / power-save / data-saver changes and a network
 *    callback, reads the env signals + underlying network facts, turns them into a
 *    plan via DecoyPolicy and pushes conditions, profile and platform settings to
 *    the native core through the DecoyPushSync gate (system changes debounced);
 *  - loads the user's decoy flag from PrefsStore;
 *  - forwards the server's normalized `decoy` profile;
 *  - persists/restores the daily usage counters across app restarts.
 */
object DecoyController {
    private const val TAG = "Decoy"
    /**
     * The keys in this file are day, bytes and requests, and they are written by noteStatus and
     * read by restoreUsageOnce.
     */
    private const val PREFS = "decoy_usage"
    private const val DEBOUNCE_MS = 200L

    /** One observation of device state: environment signals plus the DNS plan. */
    private data class Snap(val env: DecoyPolicy.Env, val dns: DecoyPolicy.DnsPlan)

    private val started = AtomicBoolean(false)
    private val usageRestored = AtomicBoolean(false)
    private var appContext: Context? = null
    private var receiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val handler = Handler(Looper.getMainLooper())
    private val refreshRunnable = Runnable { refreshFromSystem("watch") }

    // Pushes every gate snapshot to the native core and logs the results.
    private val gate = DecoyPushSync { snap ->
        val plan = DecoyPolicy.plan(snap.userEnabled, snap.env, snap.dns)
        val conditions = NativeCore.setDecoyConditions(plan.conditionsJson)
        // The profile is pushed only when the snapshot carries one. Otherwise the log shows
        // profile=null.
        val profile = snap.profile?.let { NativeCore.setDecoyProfile(it) }
        val platform = NativeCore.setDecoyPlatform(plan.platformJson)
        Log.i(TAG, "push ${snap.reason} gen=${snap.generation} enabled=${plan.platformEnabled} pause=${plan.pause} " +
            "conditions=$conditions profile=$profile platform=$platform")
    }

    /** Idempotent: registers the receivers/callbacks and pushes a first snapshot. */
    fun start(context: Context) {
        val ctx = context.applicationContext
        appContext = ctx
        // Context is stored before the once-only check, so a repeat call still refreshes
        // appContext while registering nothing a second time.
        if (!started.compareAndSet(false, true)) return
        register(ctx)
        refreshFromSystem("start")
    }

    /** The user's decoy flag changed. */
    fun setUserEnabled(on: Boolean) {
        gate.update("user") {
            setUserEnabled(on)
            flagLoaded = true
        }
    }

    fun userEnabled(): Boolean = gate.userEnabled()

    /** Core start: make sure the flag is loaded and the usage counters restored, then
     *  push a fresh system snapshot. */
    fun onCoreStarted(context: Context) {
        val ctx = context.applicationContext
        appContext = ctx
        loadFlagIfNeeded(ctx)
        restoreUsageOnce(ctx)
        // Fresh conditions read now rather than relying on earlier observations.
        val snap = readSnap(ctx)
        gate.update("core-start") {
            setEnv(snap.env)
            setDns(snap.dns)
        }
    }

    /** The server's `decoy` object (raw JSON), normalized via DecoyPolicy and handed
     *  to the gate as the core profile. */
    fun publishServerDecoy(decoyJson: String?) {
        val coreProfile = DecoyPolicy.coreProfileJson(decoyJson)
        gate.update("profile") { setProfile(coreProfile) }
    }

    /** A `status` reply arrived: merge its usage counters into the stored totals and
     *  persist them when they changed. */
    fun noteStatus(statusJson: String) {
        val snapshot = DecoyPolicy.countersFromStatus(statusJson) ?: return
        val today = DecoyPolicy.localDay(System.currentTimeMillis(), ZoneId.systemDefault())
        // Status replies that arrive before start or onCoreStarted has set a context are dropped,
        // and their counters are not merged.
        val ctx = appContext ?: return
        // Callers may run concurrently; the merge against lastStored is done under the lock.
        val mergedNow = synchronized(usageLock) {
            // A return inside this synchronized block leaves noteStatus itself, so a null merge or
            // an unchanged result skips the write entirely.
            val counters = DecoyPolicy.nextStored(lastStored, snapshot, today) ?: return
            if (counters == lastStored) return // nothing new worth I/O
            lastStored = counters
            counters
        }
        // The write happens outside the lock. apply() commits asynchronously, so the stored copy
        // can lag the in-memory lastStored.
        usagePrefs(ctx).edit()
            .putString("day", mergedNow.day)
            .putLong("bytes", mergedNow.bytesToday)
            .putLong("requests", mergedNow.requestsToday)
            .apply()
    }

    // ---- internals ----

    private val usageLock = Any() // guards lastStored
    private var lastStored: DecoyPolicy.Counters? = null

    private fun register(ctx: Context) {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED)
            // The light-idle broadcast is added only on API 33+, matching the
            // isDeviceLightIdleMode check in readSnap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addAction(PowerManager.ACTION_DEVICE_LIGHT_IDLE_MODE_CHANGED)
            }
        }
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                schedule()
            }
        }
        receiver = rx
        try {
            // If registration fails, only the failure is logged. The network callback is still
            // registered below, and refreshes come from network changes alone.
            ContextCompat.registerReceiver(ctx, rx, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (t: Throwable) {
            Log.w(TAG, "registerReceiver: " + t.message)
        }
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        if (cm != null) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = schedule()
                override fun onLost(network: Network) = schedule()
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = schedule()
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = schedule()
            }
            networkCallback = cb
            try {
                // Non-VPN networks: power/screen states land on broadcasts (debounced);
                // this callback covers the network signals.
                cm.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    cb,
                )
            } catch (t: Throwable) {
                Log.w(TAG, "registerNetworkCallback: " + t.message)
            }
        }
    }

    /** Coalesce bursts of change events into one refresh per ~200ms. */
    private fun schedule() {
        // Removing the pending runnable first restarts the 200 ms window, so a steady stream of
        // events delays the refresh until the events pause.
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, DEBOUNCE_MS)
    }

    private fun refreshFromSystem(reason: String) {
        val ctx = appContext ?: return
        val snap = readSnap(ctx)
        gate.update(reason) {
            setEnv(snap.env)
            setDns(snap.dns)
        }
    }

    private fun readSnap(ctx: Context): Snap {
        val pm = ctx.getSystemService(PowerManager::class.java)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // A missing PowerManager is treated as screen off.
        val screenOff = pm == null || !pm.isInteractive
        val deviceIdle = pm?.isDeviceIdleMode == true ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && pm?.isDeviceLightIdleMode == true)
        val powerSave = pm?.isPowerSaveMode == true
        val restrictStatus = cm?.let { runCatching { it.restrictBackgroundStatus }.getOrNull() }
            ?: ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
        // With no ConnectivityManager, there is no active network and the list is empty.
        val (active, nets) = cm?.let(::readNets) ?: (null to emptyList())
        val (metered, dns) = DecoyPolicy.underlying(active, nets)
        return Snap(
            DecoyPolicy.Env(metered, DecoyPolicy.dataSaverOn(restrictStatus), powerSave, screenOff, deviceIdle),
            dns,
        )
    }

    /** Active network + every other distinct network, keyed by network handle. */
    private fun readNets(cm: ConnectivityManager): Pair<DecoyPolicy.NetFact?, List<DecoyPolicy.NetFact>> {
        val active = runCatching { cm.activeNetwork }.getOrNull()
        val all = runCatching { cm.allNetworks }.getOrNull().orEmpty()
        val seen = LinkedHashMap<Long, DecoyPolicy.NetFact>()
        fun add(n: Network?) {
            n ?: return
            val fact = factOf(cm, n) ?: return
            // putIfAbsent keeps the first fact seen for a handle. Since the active network is
            // added first, it stays first in insertion order.
            seen.putIfAbsent(fact.handle, fact)
        }
        add(active)
        for (n in all) add(n)
        val nets = seen.values.toList()
        // This is null when the active network has no readable capabilities, because factOf
        // dropped it.
        val activeFact = active?.let { a -> nets.firstOrNull { it.handle == a.networkHandle } }
        return activeFact to nets
    }

    private fun factOf(cm: ConnectivityManager, network: Network): DecoyPolicy.NetFact? {
        // Networks whose capabilities cannot be read are left out of the list entirely.
        val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return null
        val lp = runCatching { cm.getLinkProperties(network) }.getOrNull()
        return DecoyPolicy.NetFact(
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED),
            lp?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList(),
            lp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                lp.isPrivateDnsActive && !lp.privateDnsServerName.isNullOrBlank(),
            network.networkHandle,
            when {
                // The first matching transport wins: wifi, then ethernet, then cellular. Any other
                // transport is reported as an empty string.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                else -> ""
            },
        )
    }

    private fun loadFlagIfNeeded(ctx: Context) {
        if (gate.flagLoaded()) return
        // Never block the main thread on the preference read.
        if (Looper.myLooper() == Looper.getMainLooper()) return
        val enabled = try {
            runBlocking {
                // A read slower than 800 ms yields null, which falls back to disabled.
                withTimeoutOrNull(800) {
                    PrefsStore(ctx).snapshot().decoyTraffic
                }
            } ?: false
        } catch (t: Throwable) {
            // An unreadable preference counts as disabled.
            Log.w(TAG, "read decoy pref: " + t.message)
            false
        }
        // A flag set meanwhile via setUserEnabled wins over the value read here.
        gate.update("flag", false) {
            // setUserEnabled also sets flagLoaded, so a user choice made while the preference was
            // being read is not overwritten by the older stored value.
            if (!flagLoaded) {
                setUserEnabled(enabled)
                flagLoaded = true
            }
        }
    }

    private fun restoreUsageOnce(ctx: Context) {
        // Counters are restored at most once per process. Later core starts keep the in-memory
        // totals.
        if (!usageRestored.compareAndSet(false, true)) return
        val p = usagePrefs(ctx)
        val stored = p.getString("day", null)?.let {
            DecoyPolicy.Counters(it, p.getLong("bytes", 0L), p.getLong("requests", 0L))
        }
        val today = DecoyPolicy.localDay(System.currentTimeMillis(), ZoneId.systemDefault())
        val restored = DecoyPolicy.restore(stored, today)
        // lastStored is assigned even when restore gives null, so the next status merge starts
        // from nothing rather than from a stale day.
        synchronized(usageLock) { lastStored = restored }
        if (restored == null) {
            Log.i(TAG, "usage restore skipped day=${stored?.day} today=$today")
            return
        }
        NativeCore.setDecoyUsage(restored.day, restored.bytesToday, restored.requestsToday)
        Log.i(TAG, "usage restored day=${restored.day} bytes=${restored.bytesToday} requests=${restored.requestsToday}")
    }

    private fun usagePrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
