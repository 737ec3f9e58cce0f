/*
 * Keeps root-applied rules that share the active VPN tunnel with hotspot and tethering downstream
 * interfaces in step with a user preference and the live network state. Preference changes, tunnel
 * up/down notices, connectivity callbacks, a reflective tethering event callback and a 2.5 s poll
 * loop all end up in reconcile, which runs under one mutex. reconcile reads the current tunnel and
 * downstream list and checks root. It then tears down, reports a waiting state, verifies existing
 * rules or runs the apply script, tracking `applied` and a fingerprint. Each path publishes a
 * VpnShareStatus snapshot to `status`. Watchers exist only while the preference is on.
 */
package com.ellerel.app.share

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.vpn.ElleRelService
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Shares the VPN tunnel to hotspot/tethering downstream interfaces.
 * Uses [VpnShareIfaces] to find interfaces and [VpnShareScript] for the root scripts.
 */
object VpnShareController {
    private const val TAG = "VpnShare"
    private const val POLL_MS = 2500L

    /**
     * SupervisorJob keeps one failed reconcile launch from cancelling the preference collector or
     * other launches in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Serialises reconcile and teardown, so apply, check and teardown scripts never run
     * interleaved.
     */
    internal val mutex = Mutex()
    /**
     * Set once by start; until then reassert does nothing.
     */
    private val started = AtomicBoolean(false)

    private val _status = MutableStateFlow(VpnShareStatus())
    val status: StateFlow<VpnShareStatus> = _status.asStateFlow()

    @Volatile private var preferenceOn = false
    /**
     * Set by onTunChanged; currentTun uses it to assume "tun0" when no tunnel interface is
     * detected.
     */
    @Volatile private var serviceTunHint = false
    /**
     * True only after an apply script succeeds and prints its marker; every teardown clears it.
     */
    @Volatile private var applied = false
    /**
     * Tunnel plus sorted downstream list, e.g. "tun0|ap0,rndis0"; lets an unchanged poll only
     * verify rules instead of re-applying.
     */
    @Volatile private var lastFingerprint: String? = null
    @Volatile private var lastMessage: String = ""
    /**
     * Interface names last reported by the tethering callback; replaced on every event and cleared
     * by stopWatchers.
     */
    @Volatile private var extraHotspot: Set<String> = emptySet()
    private val disabledLog = ShareDisabledLog()

    private var appCtx: Context? = null
    private var cm: ConnectivityManager? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var tetherCallback: Any? = null
    private val tetherExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vpn-share-tether").also { it.isDaemon = true }
    }
    private var pollJob: Job? = null
    /**
     * Lets reconcile run one teardown while waiting, even when nothing was applied, to clear
     * leftover rules; reset each time the preference turns on.
     */
    @Volatile internal var cleanedStale = false
    /**
     * Bumped on every tunnel change so queued work can tell it has been superseded by a newer
     * event.
     */
    internal val tunEpoch = AtomicLong(0)

    fun start(context: Context, prefs: PrefsStore) {
        // Does nothing when the feature flag is off or start already ran; the collector below then
        // runs for the life of the scope.
        if (!FeatureFlags.hotspotShareEnabled || !started.compareAndSet(false, true)) return
        appCtx = context.applicationContext
        scope.launch {
            prefs.flow.collect { s ->
                val wasOn = preferenceOn
                preferenceOn = s.shareVpnHotspot
                if (preferenceOn && !wasOn) {
                    cleanedStale = false
                    // Probes on IO before the first reconcile so it sees a fresh root result.
                    withContext(Dispatchers.IO) { RootShell.probe(true) }
                    startWatchers()
                    reconcile("pref-on")
                } else if (!preferenceOn && wasOn) {
                    reconcile("pref-off")
                    stopWatchers()
                } else {
                    publish()
                }
            }
        }
    }

    fun noteClients(count: Int?) {
        // The check returns a message only when it decides to report; a null result ends the call.
        // Time is passed in milliseconds from the monotonic clock.
        val msg = disabledLog.check(count, preferenceOn, System.nanoTime() / 1_000_000L)
            ?: return
        Log.w(TAG, msg)
        // Journal failures are swallowed so reporting never throws to the caller.
        runCatching {
            ConnectionJournal.event("hotspot_share", "disabled", JSONObject().put("clients", count))
        }
    }

    fun reassert(reason: String) {
        if (!started.get()) return
        scope.launch { reconcile(reason) }
    }

    fun onTunChanged(up: Boolean) {
        serviceTunHint = up
        if (up) RouterSplitRouting.onTunEstablished()
        val epoch = tunEpoch.incrementAndGet()
        // When sharing is neither wanted nor active there is nothing to change, so only the status
        // is refreshed.
        if (!preferenceOn && !applied) {
            publish()
            return
        }
        scope.launch {
            if (up) {
                // Up then a quick down gives epochs 1 and 2; the launch for 1 sees 2 and skips its
                // reconcile.
                if (epoch == tunEpoch.get()) reconcile("tun-up")
            } else {
                mutex.withLock {
                    // Checked inside the lock, so a tunnel-up that arrived while waiting cancels
                    // this teardown.
                    if (epoch != tunEpoch.get()) return@launch
                    runTeardown()
                }
            }
        }
    }

    internal fun startWatchers() {
        val ctx = appCtx ?: return
        // Already watching; avoids duplicate callbacks and poll loops.
        if (netCallback != null) return
        try {
            val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm = manager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    RouterSplitRouting.onUpstreamChanged()
                    scope.launch { reconcile("net-up") }
                }
                override fun onLost(network: Network) {
                    RouterSplitRouting.onUpstreamChanged()
                    scope.launch { reconcile("net-lost") }
                }
                override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) {
                    RouterSplitRouting.onUpstreamChanged()
                    scope.launch { reconcile("link") }
                }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Only cellular, Wi-Fi or VPN capability changes trigger a reconcile.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    ) {
                        scope.launch { reconcile("caps") }
                    }
                }
            }
            netCallback = cb
            manager.registerNetworkCallback(NetworkRequest.Builder().build(), cb)
        } catch (t: Throwable) {
            Log.w(TAG, "registerNetworkCallback: ${t.message}")
        }
        // Tethering events are registered even if the network callback registration failed.
        registerTetheringCallback(ctx)

        pollJob?.cancel()
        // The poll stops by itself once the preference goes off, and stopWatchers also cancels it.
        pollJob = scope.launch {
            while (preferenceOn) {
                delay(POLL_MS)
                reconcile("poll")
            }
        }
    }

    private fun registerTetheringCallback(ctx: Context) {
        // The tethering manager is only looked up on Android 11 (R) and newer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val tmClass = Class.forName("android.net.TetheringManager")
            val cbClass = Class.forName("android.net.TetheringManager\$TetheringEventCallback")
            val mgr = tetherManager(ctx, tmClass) ?: return
            // TetheringEventCallback is a hidden API class, so it is implemented via a dynamic proxy.
            val proxy = Proxy.newProxyInstance(
                cbClass.classLoader,
                arrayOf(cbClass),
            ) { self, method, args ->
                if (method.declaringClass == Any::class.java) {
                    // Object methods get identity semantics so the proxy behaves correctly as a
                    // registration key; other Object methods return null.
                    when (method.name) {
                        "hashCode" -> return@newProxyInstance System.identityHashCode(self)
                        "equals" -> return@newProxyInstance self === args?.getOrNull(0)
                        "toString" -> return@newProxyInstance "TetheringEventCallbackProxy"
                    }
                    return@newProxyInstance null
                }
                if (method.name == "onTetheredInterfacesChanged") {
                    // Takes the first argument as a list and drops null and blank names, e.g.
                    // ["ap0", "", null] → {"ap0"}.
                    val ifaces = (args?.getOrNull(0) as? List<*>)
                        ?.mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } }
                        .orEmpty()
                    extraHotspot = ifaces.toSet()
                    scope.launch { reconcile("tether:${ifaces.joinToString()}") }
                }
                null
            }
            tetherCallback = proxy
            val register = tmClass.getMethod(
                "registerTetheringEventCallback",
                Executor::class.java,
                cbClass,
            )
            // Events are delivered on the single daemon tether thread, not the main thread.
            register.invoke(mgr, tetherExecutor, proxy)
        } catch (t: Throwable) {
            // Cleared so unregisterTetheringCallback has nothing to remove.
            tetherCallback = null
            Log.w(TAG, "TetheringEventCallback: ${t.message}")
        }
    }

    private fun unregisterTetheringCallback() {
        val cb = tetherCallback ?: return
        // Cleared before unregistering, so a failed unregister is not retried.
        tetherCallback = null
        val ctx = appCtx ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val tmClass = Class.forName("android.net.TetheringManager")
            val cbClass = Class.forName("android.net.TetheringManager\$TetheringEventCallback")
            val mgr = tetherManager(ctx, tmClass) ?: return
            tmClass.getMethod("unregisterTetheringEventCallback", cbClass).invoke(mgr, cb)
        } catch (t: Throwable) {
            Log.w(TAG, "unregister tether: ${t.message}")
        }
    }

    private fun tetherManager(ctx: Context, tmClass: Class<*>): Any? {
        try {
            // Tries the service by name first, then falls back to getSystemService(Class) through
            // reflection; returns null if both fail.
            val svc = ctx.getSystemService("tethering")
            if (svc != null && tmClass.isInstance(svc)) return svc
        } catch (_: Throwable) {
        }
        return try {
            Context::class.java.getMethod("getSystemService", Class::class.java).invoke(ctx, tmClass)
        } catch (_: Throwable) {
            null
        }
    }

    internal fun stopWatchers() {
        // Cancels polling and unregisters both callbacks, then drops hotspot names so they cannot
        // leak into a later session.
        pollJob?.cancel()
        pollJob = null
        netCallback?.let { cb -> runCatching { cm?.unregisterNetworkCallback(cb) } }
        netCallback = null
        unregisterTetheringCallback()
        extraHotspot = emptySet()
    }

    internal suspend fun reconcile(reason: String) {
        mutex.withLock {
            val down = currentDownstream()
            val tun = currentTun()
            Log.i(TAG, "reconcile $reason pref=$preferenceOn tun=$tun down=$down applied=$applied")
            if (!preferenceOn) {
                // With the preference off, an applied share is torn down; otherwise only the "off"
                // status is published.
                if (applied) runTeardown() else {
                    lastMessage = StatusCopy.encode("share.off")
                    publish(down, tun)
                }
                return
            }
            val probe = withContext(Dispatchers.IO) {
                // The cached probe is reused only when it reported root; otherwise root is probed
                // again on each reconcile, so a later grant is picked up.
                if (RootShell.lastProbe.rooted) RootShell.lastProbe else RootShell.probe()
            }
            if (!probe.rooted) {
                lastMessage = probe.detail
                publish(down, tun)
                return
            }
            if (tun == null || down.isEmpty()) {
                val wasApplied = applied
                // Tears down when rules were applied, or once after the preference turned on, to
                // clear any stale rules.
                if (wasApplied || !cleanedStale) {
                    runTeardown()
                    cleanedStale = true
                }
                // Order matters: with rules applied and both sides missing, "vpn_down" wins over
                // "hotspot_down".
                lastMessage = when {
                    wasApplied && tun == null -> StatusCopy.encode("share.vpn_down")
                    wasApplied && down.isEmpty() -> StatusCopy.encode("share.hotspot_down")
                    tun == null && down.isEmpty() -> StatusCopy.encode("share.wait_both")
                    tun == null -> StatusCopy.encode("share.wait_tun")
                    else -> StatusCopy.encode("share.wait_hotspot")
                }
                publish(down, tun)
                return
            }
            val fp = "$tun|${down.sorted().joinToString(",")}"
            // On an unchanged poll only verify the rules; re-apply if the check fails.
            if (applied && lastFingerprint == fp && reason == "poll") {
                // Only the "poll" reason takes this path; any other reason re-applies even when
                // the fingerprint is unchanged.
                val ok = withContext(Dispatchers.IO) {
                    RootShell.exec(VpnShareScript.checkScript(tun, down)).ok
                }
                if (ok) {
                    lastMessage = StatusCopy.encode("share.applied", down.joinToString("+"), tun)
                    publish(down, tun)
                    return
                }
                Log.i(TAG, "check failed after system rewrite — re-apply")
            }
            runApply(tun, down)
            // The fingerprint is recorded only when the apply marker was seen, so a partial apply
            // is not treated as settled.
            if (applied) lastFingerprint = fp
        }
    }

    private fun currentDownstream(): List<String> {
        val methodIfaces = VpnShareIfaces.downstreamUp()
        // Names from the tethering callback skip wlan0, ccmni* and lo; distinct keeps the detected
        // interfaces first, e.g. [ap0] + [ap0, rndis0] → [ap0, rndis0].
        val extra = extraHotspot.filter { iface ->
            iface != "wlan0" && !iface.startsWith("ccmni") && iface != "lo"
        }
        return (methodIfaces + extra).distinct()
    }

    private fun currentTun(): String? =
        VpnShareIfaces.activeTun() ?: if (serviceTunHint) "tun0" else null

    private suspend fun runApply(tun: String, down: List<String>) {
        val script = VpnShareScript.applyScript(tun, down)
        val res = withContext(Dispatchers.IO) {
            RootShell.exec(script)
        }
        if (res.ok) {
            // A script that succeeds without printing the marker leaves applied false and reports
            // "wait_ifaces".
            applied = res.output.contains("ellerel-hs: applied")
            lastMessage = if (applied) {
                StatusCopy.encode("share.applied", down.joinToString("+"), tun)
            } else {
                StatusCopy.encode("share.wait_ifaces")
            }
            Log.i(TAG, "apply ok applied=$applied: ${res.output.take(400)}")
        } else {
            applied = false
            lastMessage = StatusCopy.encode("share.apply_fail")
            Log.e(TAG, "apply failed: ${res.output.take(500)}")
        }
        publish(down, tun)
    }

    internal suspend fun runTeardown() {
        val res = withContext(Dispatchers.IO) {
            // Router routing is reset on IO before the teardown script runs; split routing gets
            // true when the service does not want a connection.
            RouterNodeRouting.reset()
            RouterSplitRouting.reset(!ElleRelService.wantConnected)
            RootShell.exec(VpnShareScript.teardownScript())
        }
        // Cleared whatever the script result, so the next reconcile applies again from scratch.
        applied = false
        lastFingerprint = null
        if (res.ok) {
            lastMessage = StatusCopy.encode("share.torn")
            Log.i(TAG, "teardown ok: ${res.output.take(300)}")
        } else {
            lastMessage = StatusCopy.encode("share.tear_fail")
            Log.e(TAG, "teardown failed: ${res.output.take(500)}")
        }
        publish()
    }

    /**
     * Defaults re-read the tunnel and downstream interfaces; reconcile passes the values it
     * already computed.
     */
    private fun publish(down: List<String> = currentDownstream(), tun: String? = currentTun()) {
        val probe = RootShell.lastProbe
        _status.value = VpnShareStatus(
            preferenceOn,
            probe.rooted,
            probe.detail,
            tun,
            down,
            applied,
            lastMessage,
        )
    }
}
