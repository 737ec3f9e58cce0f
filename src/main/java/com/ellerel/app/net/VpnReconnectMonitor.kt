/*
 * Watches physical and default network changes and screen on/off broadcasts, and keeps the native
 * core told about the current path: the captive verdict, the probe config, the server probe
 * targets, the path flags and the network-change notifications. Platform callbacks and public
 * entry points mostly just post work onto one background handler thread, and the fields marked
 * netHandler-owned are read and written only inside those posted runnables. Link events are
 * debounced before evaluate runs. A session start also arms a delayed waiting check. A status
 * watchdog asks the core to redial and falls back to a service restart. Notices reach the UI
 * through lastNote and the note flow. start must run first, and setWanted(true) turns the rest on.
 */
package com.ellerel.app.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.DnsSelfTest
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.dns.LocalDnsPolicy
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.mifi.RouterUpstream
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.vpn.ElleRelService
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the VPN session following the physical network across handoffs and screen-off/on.
 *
 * Two layers:
 * 1) **Network callbacks** — physical and default network changes are debounced,
 *    then the core is notified of the network change.
 * 2) **Screen off / on** (no wake locks) — logs sleep; on wake the path is
 *    re-evaluated and, after a recovery, a notice is published.
 */
object VpnReconnectMonitor {
    private const val TAG = "VpnReconnect"
    /**
     * Debounce delay. Each physical event cancels and re-posts settled, so a burst of callbacks
     * arriving within 400 ms produces a single evaluate call, 400 ms after the last event.
     */
    private const val SETTLE_MS = 400L
    /**
     * Delay before checkWaitingNetwork runs after a session start. It is armed only when the path
     * was online and the plan's notify kind was not "none".
     */
    private const val WAITING_CHECK_MS = 1500L

    /**
     * Null until start runs. While null, readObserved reports no path at all.
     */
    private var cm: ConnectivityManager? = null
    private var screenReceiver: BroadcastReceiver? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var defaultCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Created and started when the object initialises. Its single looper runs posted work in
     * order, which is what serialises every handler-owned field below.
     */
    private val netThread = HandlerThread("vpn-net").apply {
        isDaemon = true
        start()
    }
    private val netHandler = Handler(netThread.looper)

    /**
     * Makes start idempotent: only the first caller wins the compareAndSet and registers the
     * callbacks and the receiver.
     */
    private val started = AtomicBoolean(false)

    // netHandler-owned state
    private var enabled = false
    /**
     * Media of the last online observation. evaluate hands it to noteAfter as prevMedia to choose
     * between the handoff notice and the wake notice. Cleared on disable.
     */
    private var lastMedia = ""
    /**
     * Set by any offline observation and cleared by the next online one. noteAfter publishes a
     * recovery notice only when this was set before the current observation.
     */
    private var wasDown = false
    /**
     * Notify-delivery state. It is replaced wholesale by the results of the NetNotifyCache
     * functions and stored by offer even when nothing is delivered.
     */
    private var cache = NetNotifyCache.State()
    /**
     * Last values pushed to the core, updated through SessionRepush.keepIfOk with each call's
     * return code. For the captive flag, null never equals a Boolean, so repush sends the verdict
     * again after clearPush.
     */
    private var pushedCaptive: Boolean? = null
    private var pushedProbe: String? = null
    private var pushedServerProbe: String? = null
    private var pushedPath: String? = null

    /**
     * elapsedRealtime at which the watchdog first saw the path offline; 0 means online or not yet
     * tracked. lastRecoveryMs is 0 when no redial has happened in the current spacing window.
     * pendingSrc holds only the latest event source.
     */
    private var offlineSinceMs = 0L
    private var lastRecoveryMs = 0L
    private var pendingSrc = ""

    /** Last user-visible reconnect line (also published on [note]). */
    @Volatile
    var lastNote: String = ""
        /**
         * Only publish writes this, always together with the note flow.
         */
        private set

    /**
     * An empty string means no notice; setWanted(false) publishes it to clear the line.
     */
    private val _note = MutableStateFlow("")
    val note: StateFlow<String> = _note.asStateFlow()

    fun start(context: Context) {
        if (!started.compareAndSet(false, true)) return
        val app = context.applicationContext
        // Stored before anything else runs because viewOf reads the private DNS setting through it
        // and the watchdog reads PowerManager through it.
        appContext = app
        cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        registerSleep(app)

        // Each callback funnels into onPhysEvent with a source tag and ignores the Network
        // argument, because every evaluation re-reads the whole connectivity picture.
        val physical = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onPhysEvent("available")
            override fun onLost(network: Network) = onPhysEvent("lost")
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = onPhysEvent("caps")
        }
        // Watches only capability changes of the default network. Its "default" tag also triggers
        // the DNS hooks in onPhysEvent.
        val fallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = onPhysEvent("default")
        }
        callback = physical
        defaultCallback = fallback
        // A failed registration is logged and swallowed. The monitor then lacks those events but
        // still reacts to screen broadcasts and session hooks.
        try {
            // Requesting NOT_VPN keeps the tunnel's own network from triggering this callback.
            cm?.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build(),
                physical,
            )
        } catch (t: Throwable) {
            Log.w(TAG, "registerNetworkCallback: ${t.message}")
        }
        try {
            cm?.registerDefaultNetworkCallback(fallback)
        } catch (t: Throwable) {
            Log.w(TAG, "registerDefaultNetworkCallback: ${t.message}")
        }

        // The baseline is taken on the handler thread so that lastMedia and wasDown are set before
        // any evaluate. It runs even while not enabled.
        netHandler.post {
            val observed = readObserved()
            remember(observed)
            Log.i(TAG, "watch start baseline=${observed.fingerprint}")
        }
    }

    /** Enable only while [ElleRelService.wantConnected] is true. */
    fun setWanted(wanted: Boolean) {
        // Runs synchronously on the caller's thread, before the posted state change below.
        clearSleepWindow()
        netHandler.post {
            enabled = wanted
            // Resets the watchdog counters and offline tracking so that each change of wanted
            // state starts with fresh redial spacing.
            recoveryFires = 0
            lastRecoveryMs = 0L
            offlineSinceMs = 0L
            cache = NetNotifyCache.onWanted(wanted, cache)
            if (wanted) {
                // Re-baselines lastMedia and wasDown from the current path before announcing that
                // reconnect is on.
                remember(readObserved())
                publish(reconnectPrefNote())
            } else {
                // Drops any pending debounced evaluate and waiting check. Both would return early
                // on !enabled anyway.
                netHandler.removeCallbacks(settled)
                netHandler.removeCallbacks(waitingCheck)
                lastMedia = ""
                wasDown = false
                // Forgets what the core accepted, so nothing recorded in a previous session
                // suppresses a push in the next one.
                clearPush()
                publish("")
                Log.i(TAG, "user disconnected — will not auto-reconnect")
            }
        }
    }

    fun onSessionStarted() {
        // The work is posted so that deliverAfterStart sees the enabled flag and the cache in
        // handler order.
        netHandler.post { deliverAfterStart() }
    }

    /**
     * Records the current fingerprint as the cache baseline without pushing anything or notifying
     * the core.
     */
    fun onSessionAlreadyRunning() {
        netHandler.post {
            if (!enabled) return@post
            val observed = readObserved()
            remember(observed)
            cache = NetNotifyCache.onAlreadyRunning(cache, observed.fingerprint)
            Log.i(TAG, "session already running; baseline=${cache.delivered}")
        }
    }

    /** The user's region changed — re-push with the server probe targets forced. */
    fun onUserRegionChanged() {
        netHandler.post {
            if (!enabled) return@post
            // forceServerTargets resends the server probe targets even when their JSON is
            // unchanged; the other pushes still compare against the recorded values.
            repush(readObserved(), forceServerTargets = true)
        }
    }

    fun onServerProbeTargetsChanged() {
        netHandler.post {
            if (!enabled) return@post
            // Only changed values are sent here, so identical targets cause no native call.
            repush(readObserved())
        }
    }

    /**
     * Watchdog: when the session is inactive or its tunnel ping is pending or
     * stalled and [ServerRecoveryPolicy] says recovery is due, asks the core to
     * reconnect, falling back to a service restart.
     */
    fun onSessionStatus(status: SessionStatus) {
        // Ignored unless both this monitor and the service want a connection, so a disconnect
        // stops redials even if status reports keep arriving.
        netHandler.post {
            if (!enabled || !ElleRelService.wantConnected) return@post
            val observed = readObserved()
            val now = SystemClock.elapsedRealtime()
            // Track how long the physical path has been offline.
            if (observed.online) offlineSinceMs = 0L
            else if (offlineSinceMs == 0L) offlineSinceMs = now
            // An active session whose tunnel ping is neither "pending" nor "stalled" counts as
            // healthy.
            val suspect =
                !status.isActive ||
                    status.tunnelPingState in setOf("pending", "stalled")
            if (!suspect) {
                // A healthy report clears the attempt count and the spacing, so the next failure
                // is not held back by earlier redials.
                recoveryFires = 0
                lastRecoveryMs = 0L
                return@post
            }
            val dozeActive = appContext?.getSystemService(Context.POWER_SERVICE)
                ?.let { it as? PowerManager }
                ?.isDeviceIdleMode == true
            // With offlineSinceMs 10_000 and now 25_000, elapsedOffline is 15_000. A
            // lastRecoveryMs of 0 makes sinceLast Long.MAX_VALUE, so no spacing applies before the
            // first attempt.
            val elapsedOffline = if (offlineSinceMs == 0L) 0L else now - offlineSinceMs
            val sinceLast = if (lastRecoveryMs == 0L) Long.MAX_VALUE else now - lastRecoveryMs
            val due =
                ServerRecoveryPolicy.due(
                    status,
                    enabled,
                    AuthHold.blocksAutomatic(),
                    dozeActive,
                    elapsedOffline,
                    sinceLast,
                )
            if (!due) return@post
            // The current path is pushed before the redial only when it is online.
            if (observed.online) repush(observed)
            // MiFi builds journal each recovery attempt.
            if (FeatureFlags.mifiEnabled) {
                // attempt is logged as recoveryFires + 1 because the counter is incremented only
                // after the redial.
                ConnectionJournal.event(
                    "vpn_reconnect",
                    "watchdog_redial",
                    JSONObject().put("result", "requested").put("attempt", recoveryFires + 1),
                )
            }
            val rc = NativeCore.reconnectNow("watchdog_redial")
            // A failed native redial is covered if the service restart succeeds.
            val serviceRc =
                if (rc == 0 || !ElleRelService.restartFromWatchdog()) rc
                else 0
            if (FeatureFlags.mifiEnabled) {
                ConnectionJournal.event(
                    "vpn_reconnect",
                    "watchdog_redial",
                    JSONObject()
                        .put("result", if (serviceRc == 0) "accepted" else "native_failed")
                        .put("return_code", serviceRc)
                        .put("attempt", recoveryFires + 1),
                )
            }
            // The counters advance even when both the redial and the restart failed, so spacing
            // still applies to the next attempt.
            lastRecoveryMs = now
            recoveryFires += 1
            Log.i(
                TAG,
                "watchdog_redial lifecycle=${status.lifecycle} attempt=$recoveryFires " +
                    "offline_ms=$elapsedOffline rc=$serviceRc",
            )
        }
    }

    /**
     * Handler-owned like the fields above. It counts redials since the last reset by a healthy
     * status or by setWanted.
     */
    private var recoveryFires = 0

    /** Native owns QUIC retry; the alarm is only logged. */
    fun onQuicRetryAlarm() {
        // Only logs; no state changes.
        Log.i(TAG, "quic_retry ignored; core owns transport retry")
    }

    /** Opens the sleep latch window. */
    fun openSleepWindow() {
        // The sleep-window calls below delegate to dozeTimer, which is bound to netHandler and
        // dozeNet.
        dozeTimer.openWindow()
    }

    /** Passes the core's sleep result [rc] to the sleep timer. */
    fun onSleepResult(rc: Int) {
        dozeTimer.onSleepResult(rc)
    }

    /** Close any open sleep window. */
    fun clearSleepWindow() {
        dozeTimer.clearWindow()
    }

    /**
     * Re-sample captive/probe/path baselines on wake. Does **not** notify the
     * core of a network change.
     */
    fun noteWakeBaseline() {
        // This step and the generation read run on the caller's thread. The lastRecoveryMs reset
        // is posted normally, so the front-of-queue runnable below runs before it.
        dozeTimer.onWake()
        netHandler.post { lastRecoveryMs = 0L }
        // Re-baseline ahead of queued work; DozeSleep.applyWakeProbe gates it
        // on the delivery generation captured here.
        val gen = dozeNet.generation()
        // Pending debounced work is cancelled so that a queued evaluate cannot run against the old
        // baseline after the wake.
        netHandler.removeCallbacks(settled)
        netHandler.removeCallbacks(waitingCheck)
        netHandler.postAtFrontOfQueue {
            if (!enabled) return@postAtFrontOfQueue
            val ran = DozeSleep.applyWakeProbe(gen, dozeNet.generation(), {
                val observed = readObserved()
                remember(observed)
                // Setting delivered to the current fingerprint keeps the next evaluate from
                // computing networkChanged as true for this same path.
                cache = cache.copy(delivered = observed.fingerprint)
                repush(observed)
                Log.i(TAG, "wake baseline=${observed.fingerprint} (captive/probe/path if changed, no netchange)")
            })
            // applyWakeProbe reports whether it ran the block, given the captured generation and
            // the current one.
            if (!ran) Log.i(TAG, "wake probe skipped (generation)")
        }
    }

    internal fun onPhysEvent(src: String) {
        // The DNS hooks run synchronously on the callback thread, only for "available" and
        // "default". runCatching swallows their failures so the debounce is still scheduled.
        if (src == "available" || src == "default") {
            runCatching {
                LocalDnsPolicy.shared.onNetworkEvent(src)
                DnsSelfTest.onNetworkChange(src)
            }
        }
        netHandler.post {
            if (!enabled) return@post
            // A link event resets the watchdog spacing; evaluate once the path settles.
            lastRecoveryMs = 0L
            pendingSrc = src
            netHandler.removeCallbacks(settled)
            netHandler.postDelayed(settled, SETTLE_MS)
        }
    }

    /**
     * Called once per session start. It force-pushes every value, asks the cache what to deliver,
     * offers it, and arms the waiting check.
     */
    private fun deliverAfterStart() {
        if (!enabled) return
        val observed = readObserved()
        remember(observed)
        repush(observed, force = true)
        val plan = planFor(observed)
        val (state, deliver) =
            NetNotifyCache.onSessionStarted(
                cache,
                observed.fingerprint,
                plan.notify,
            )
        val kind = plan.notify.takeIf { it != "none" }
        // Passing prevMedia "" to noteAfter means a session start can never publish the handoff
        // notice, only the wake or wait-for-uplink notice.
        val offered = offer(state, deliver, reason = "session-start")
        armWaitingCheck(observed.online && kind != null)
        if (offered) {
            // offer returns true only for a non-null kind, so this check always passes.
            requireNotNull(deliver)
            noteAfter(deliver, wasDownBefore = !observed.online, prevMedia = "", next = observed)
        }
    }

    /**
     * Re-checks after [WAITING_CHECK_MS] whether a network notification is
     * still owed for the session started at the current epoch.
     */
    private fun armWaitingCheck(online: Boolean) {
        // Cancelling first leaves at most one waiting check pending.
        netHandler.removeCallbacks(waitingCheck)
        if (!online || !enabled) return
        // Captures the start epoch now. The runnable passes this value, so a later re-arm with a
        // new epoch supersedes it.
        waitingEpoch = cache.startEpoch
        netHandler.postDelayed(waitingCheck, WAITING_CHECK_MS)
    }

    /**
     * Re-reads the path and the core lifecycle and lets the cache decide whether a notification is
     * still owed for that epoch. It publishes no notice itself.
     */
    private fun checkWaitingNetwork(epoch: Long) {
        if (!enabled || !ElleRelService.wantConnected) return
        val observed = readObserved()
        val plan = planFor(observed)
        // If status parsing fails, lifecycle becomes an empty string and the check still proceeds.
        val lifecycle = runCatching {
            SessionStatus.fromJson(NativeCore.statusJson()).lifecycle
        }.getOrElse {
            Log.w(TAG, "waiting check status: ${it.message}")
            ""
        }
        val (state, kind) =
            NetNotifyCache.onWaitingCheck(
                cache,
                epoch,
                observed.fingerprint,
                plan.notify,
                lifecycle,
            )
        Log.i(TAG, "waiting check epoch=$epoch lifecycle=$lifecycle notify=$kind")
        offer(state, kind, reason = "waiting_network")
    }

    private fun evaluate(src: String) {
        if (!enabled || !ElleRelService.wantConnected) return
        // Both values are captured before remember overwrites them, so noteAfter sees the state as
        // it was before this observation.
        val wasDownBefore = wasDown
        val prevMedia = lastMedia
        val observed = readObserved()
        remember(observed)
        repush(
            observed,
            networkChanged = cache.sessionReady && cache.delivered != observed.fingerprint,
        )
        val plan = planFor(observed)
        val (state, deliver) =
            NetNotifyCache.evaluate(cache, observed.fingerprint, plan.notify)
        Log.i(
            TAG,
            "path $src down=$wasDownBefore fp=${observed.fingerprint} notify=$deliver " +
                "captive=${captive(observed)} ",
        )
        if (offer(state, deliver, reason = src)) {
            requireNotNull(deliver)
            noteAfter(deliver, wasDownBefore, prevMedia, observed)
        }
    }

    private fun offer(next: NetNotifyCache.State, kind: String?, reason: String): Boolean {
        // The new cache state is kept even when nothing is delivered or delivery is held back.
        cache = next
        val notify = kind ?: return false
        // Only Sent returns true, so callers publish notices only after the core has actually been
        // told.
        return when (dozeNet.deliver(notify, SessionRepush.ADDR_CHANGED)) {
            DozeNetDelivery.Result.Sent -> {
                Log.i(TAG, "notifyNetworkChanged2 kind=$notify addr=1 reason=$reason")
                true
            }
            DozeNetDelivery.Result.Asleep -> {
                Log.i(TAG, "notify suppressed (core sleep) kind=$notify reason=$reason")
                false
            }
            DozeNetDelivery.Result.Latched -> {
                Log.i(TAG, "notify held (sleep latch window) kind=$notify reason=$reason")
                false
            }
        }
    }

    private fun repush(
        next: NetPath.Observed,
        force: Boolean = false,
        networkChanged: Boolean = false,
        forceServerTargets: Boolean = false,
    ) {
        // Builds all values to push from one observation, then sends four independent pushes in a
        // fixed order: captive, probe config, server targets, path flags.
        val snapshot =
            SessionRepush.snapshot(
                observed = next,
                serverProbeTargetsJson = SplitRuntime.serverProbeTargetsJson,
                region = SplitRuntime.country,
            )
        if (force) Log.i(TAG, "repush ${snapshot.commands().joinToString(">") { it.name }}")
        // Captive verdict: push when forced, when it changed, or after a
        // network change on a non-captive path.
        if (force || pushedCaptive != snapshot.captive || networkChanged && !snapshot.captive) {
            val rc = NativeCore.setCaptive(snapshot.captive)
            if (rc != 0) Log.w(TAG, "setCaptive rc=$rc")
            else Log.i(TAG, "setCaptive ${snapshot.captive}")
            pushedCaptive = SessionRepush.keepIfOk(pushedCaptive, rc, snapshot.captive)
        }
        // Probe config is keyed on its exact JSON string.
        val probeJson = snapshot.probeJson
        if (SessionRepush.shouldSend(pushedProbe, probeJson, force)) {
            val rc = NativeCore.updateProbeConfig(probeJson)
            if (rc != 0) Log.w(TAG, "updateProbeConfig rc=$rc")
            else Log.i(TAG, "updateProbeConfig $probeJson")
            pushedProbe = SessionRepush.keepIfOk(pushedProbe, rc, probeJson)
        }
        // A null targets JSON skips this push and leaves pushedServerProbe as it was.
        snapshot.serverProbeTargetsJson?.let { json ->
            if (SessionRepush.shouldSend(pushedServerProbe, json, force || forceServerTargets)) {
                val rc = NativeCore.setServerProbeTargets(json)
                if (rc != 0) Log.w(TAG, "setServerProbeTargets rc=$rc")
                else Log.i(TAG, "setServerProbeTargets $json")
                pushedServerProbe = SessionRepush.keepIfOk(pushedServerProbe, rc, json)
            }
        }
        // Path state (satisfied/cellular/weak) is pushed together under one key.
        val pathKey = "${snapshot.pathSatisfied}|${snapshot.cellular}|${snapshot.pathWeak}"
        if (SessionRepush.shouldSend(pushedPath, pathKey, force)) {
            Log.i(
                TAG,
                "setPathSatisfied ${snapshot.pathSatisfied} setCellular ${snapshot.cellular} " +
                    "setPathWeak ${snapshot.pathWeak}",
            )
            // listOf evaluates eagerly, so all three native calls run even when an earlier one
            // fails.
            val rcs =
                listOf(
                    NativeCore.setPathSatisfied(snapshot.pathSatisfied),
                    NativeCore.setCellular(snapshot.cellular),
                    NativeCore.setPathWeak(snapshot.pathWeak),
                )
            // The first non-zero return code is kept: [0, -2, 5] yields -2.
            val failed = rcs.firstOrNull { it != 0 } ?: 0
            if (failed != 0) Log.w(TAG, "path push rc satisfied=${rcs[0]} cellular=${rcs[1]} weak=${rcs[2]}")
            pushedPath = SessionRepush.keepIfOk(pushedPath, failed, pathKey)
        }
    }

    private fun clearPush() {
        pushedCaptive = null
        pushedProbe = null
        pushedServerProbe = null
        pushedPath = null
    }

    /**
     * Used here only for the evaluate log line.
     */
    private fun captive(next: NetPath.Observed): Boolean =
        SessionRepush.captive(next.captivePortal, next.validated)

    /**
     * The plan depends on online state, media and the auth hold. Its notify kind "none" means the
     * path has no usable uplink for the core.
     */
    private fun planFor(next: NetPath.Observed): CoreNetNotify.Plan =
        CoreNetNotify.plan(next.online, next.media, AuthHold.blocksAutomatic())

    /**
     * A "none" notification publishes the waiting-for-uplink notice; otherwise
     * only recovery after being down gets a notice.
     */
    private fun noteAfter(
        kind: String,
        wasDownBefore: Boolean,
        prevMedia: String,
        next: NetPath.Observed,
    ) {
        // The wait-for-uplink notice is published whether or not the path was down before.
        if (kind == "none") {
            publish(StatusCopy.encode("vpn.wait_uplink"))
            return
        }
        if (!wasDownBefore) return
        val authBlocked = AuthHold.blocksAutomatic()
        // While the auth hold is terminal, the recovery is only logged and the current notice is
        // left as is.
        if (!CoreNetNotify.androidTriggers(authBlocked)) {
            Log.i(TAG, "recovery notified while auth terminal; no Android redial")
            return
        }
        publish(
            if (prevMedia.isNotEmpty() && next.media.isNotEmpty() && prevMedia != next.media) {
                StatusCopy.encode("vpn.handoff", prevMedia, next.media)
            } else {
                StatusCopy.encode("vpn.wake")
            },
        )
    }

    private fun remember(next: NetPath.Observed) {
        // An offline observation leaves lastMedia untouched, so after an outage the handoff check
        // compares against the media in use before it.
        if (next.online) {
            lastMedia = next.media
            wasDown = false
        } else {
            wasDown = true
        }
    }

    private fun readObserved(): NetPath.Observed {
        // Before start there is no manager, so the path reads as absent.
        val mgr = cm ?: return NetPath.observe(null)
        // MiFi: while the router upstream is still being checked or absent,
        // report no path.
        if (FeatureFlags.mifiEnabled &&
            (RouterUpstream.waiting ||
                (RouterUpstream.checked && RouterUpstream.preferred == null))
        ) {
            return NetPath.observe(null)
        }
        // All networks plus the active one (on MiFi the router's upstream first).
        val all =
            buildList {
                // If listing networks throws, the list is empty and only the active network can
                // still produce a view.
                val networks = try {
                    mgr.allNetworks
                } catch (_: Throwable) {
                    emptyArray<Network>()
                }
                for (n in networks) {
                    // Networks whose capabilities cannot be read, for example ones that have just
                    // gone away, are skipped.
                    val v = viewOf(mgr, n) ?: continue
                    add(v)
                }
            }
            val active =
                try {
                    if (FeatureFlags.mifiEnabled) {
                        // With mifiEnabled, the router's preferred upstream is used as the active
                        // network ahead of the system default.
                        RouterUpstream.preferred ?: mgr.activeNetwork
                    } else {
                        mgr.activeNetwork
                    }
                } catch (_: Throwable) {
                    null
                }
            val activeView =
                if (active == null) null
                else all.firstOrNull { it.handle == active.networkHandle } ?: viewOf(mgr, active)
            // This runs on every read, so FallbackDns follows each observation. Its failures are
            // swallowed.
            runCatching {
                FallbackDns.onActivePath(
                    transport = activeView?.transport.orEmpty(),
                    dns          = activeView?.dns ?: emptyList(),
                    country      = SplitRuntime.country,
                    gateway      = activeView?.gateway,
                )
            }
        return NetPath.observe(activeView, all)
    }

    private fun viewOf(mgr: ConnectivityManager, network: Network): NetPath.View? {
        // Returns null when capabilities are unavailable. Missing link properties only leave the
        // interface, addresses, DNS servers and gateway empty or null.
        val caps =
            try {
                mgr.getNetworkCapabilities(network)
            } catch (_: Throwable) {
                null
            }?.let { capabilities ->
                val lp =
                    try {
                        mgr.getLinkProperties(network)
                    } catch (_: Throwable) {
                        null
                    }
                NetPath.View(
                    handle = network.networkHandle,
                    vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    captivePortal = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                    transport = when {
                        // The first match wins: a network reporting both Wi-Fi and cellular
                        // transports reads as "wifi".
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
                        else -> ""
                    },
                    iface = lp?.interfaceName.orEmpty(),
                    addresses = lp?.linkAddresses?.mapNotNull { it.address?.hostAddress }.orEmpty(),
                    dns       = lp?.dnsServers?.mapNotNull { it.hostAddress }.orEmpty(),
                    gateway = ipv4Gateway(lp),
                    internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    strictPrivateDns =
                        SessionRepush.strictPrivateDns(
                            try {
                                // Failure to read the global private DNS mode passes null instead
                                // of failing the view.
                                Settings.Global.getString(
                                    appContext?.contentResolver,
                                    "private_dns_mode",
                                )
                            } catch (_: Throwable) {
                                null
                            },
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                lp?.privateDnsServerName
                            else null,
                        ),
                )
            }
            ?: return null
        return caps
    }

    /**
     * Maps each route to prefix length, gateway presence and host for
     * SessionRepush.ipv4DefaultGateway. Null link properties pass a null list.
     */
    private fun ipv4Gateway(link: LinkProperties?): String? =
        SessionRepush.ipv4DefaultGateway(link?.routes?.map { route ->
            SessionRepush.RouteGateway(
                prefixLength = route.destination.prefixLength,
                hasGateway = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) route.hasGateway()
                else route.gateway?.let { !it.isAnyLocalAddress } == true,
                gatewayHost = route.gateway?.hostAddress,
            )
        })

    private fun reconnectPrefNote(): String = StatusCopy.encode("vpn.reconnect_on")

    /**
     * Called from the handler thread. lastNote is volatile so other threads can read it.
     */
    private fun publish(s: String) {
        lastNote = s
        _note.value = s
    }

    private fun registerSleep(app: Context) {
        // screenReceiver is set before registration, so even a failed registration makes later
        // calls return here.
        if (screenReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> onDeviceSleep()
                    Intent.ACTION_SCREEN_ON -> onDeviceWake()
                }
            }
        }
        screenReceiver = r
        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
        try {
            app.registerReceiver(r, filter)
        } catch (t: Throwable) {
            Log.w(TAG, "screen receiver: ${t.message}")
        }
    }

    private var appContext: Context? = null

    internal fun onDeviceSleep() {
        // Sleep only informs DnsRuntime and logs. The tunnel and the handler state are left alone.
        DnsRuntime.onSleep()
        Log.i(TAG, "sleep — tunnel stays up")
    }

    internal fun onDeviceWake() {
        Log.i(TAG, "wake")
        // A screen-on event is treated as a physical event tagged "wake", so it is debounced like
        // any link change and skips the DNS hooks.
        onPhysEvent("wake")
    }

    /**
     * Reads pendingSrc when it runs, so it reports the latest source, not the one that first
     * scheduled it.
     */
    private val settled = Runnable { evaluate(pendingSrc) }
    private val waitingCheck = Runnable { checkWaitingNetwork(waitingEpoch) }
    /** Session start epoch the pending waiting check belongs to. */
    private var waitingEpoch = 0L

    /** Delivers network-change notifications to the core, held back while it sleeps. */
    private val dozeNet = DozeNetDelivery(
        { NativeCore.statusJson() },
        { kind, addr -> NativeCore.notifyNetworkChanged(kind, addr) },
        { SystemClock.elapsedRealtime() },
    )
    /**
     * Bound to netHandler and dozeNet. Its callback only logs the kind when a latch window ends.
     */
    private val dozeTimer =
        bindDozeSleepTimer(netHandler, dozeNet) { kind ->
            Log.i(TAG, "sleep latch window ended; replay notifyNetworkChanged2 kind=$kind")
        }

}
