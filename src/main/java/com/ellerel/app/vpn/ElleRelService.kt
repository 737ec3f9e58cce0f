/*
 * Runs the VPN as an Android VpnService around a native core. onStartCommand turns CONNECT,
 * DISCONNECT and system restarts into startVpn or stopVpn, and startVpn starts the core on its own
 * thread. The core then calls back into openTunFromNative, waitUplinkReadyFromNative,
 * onDownlinkFromNative and onNativeSessionClosed. buildTun establishes the system tun, wires a
 * TunPacketPump and a TunDnsBridge to NativeCore.feedUplink, and hands the core a packet
 * descriptor; closeTun undoes that. Observed statuses arrive through the companion's
 * noteObservedStatus, and companion fields let watchdog and router-mode code resend CONNECT
 * without holding a service reference.
 */
package com.ellerel.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ellerel.app.ElleRelApp
import com.ellerel.app.R
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.AuthRetryUi
import com.ellerel.app.core.CandidateStore
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.NodeCandidates
import com.ellerel.app.core.NodeSwitchSettings
import com.ellerel.app.core.SessionEndLog
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.core.SessionUiLogic
import com.ellerel.app.core.TunReadySeqDedupe
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.DnsSelfTest
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.dns.LocalDnsPolicy
import com.ellerel.app.dns.LocalDnsSelection
import com.ellerel.app.dns.TunDnsBridge
import com.ellerel.app.dns.TunnelDnsCacheFile
import com.ellerel.app.dns.TunnelDnsProbe
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.mifi.RouterDnsServer
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.net.ClockSyncReceiver
import com.ellerel.app.net.DozeSleep
import com.ellerel.app.net.InterfaceDns
import com.ellerel.app.net.ProbeDnsList
import com.ellerel.app.net.VpnReconnectMonitor
import com.ellerel.app.share.VpnShareController
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.split.VpnRoutePolicy
import com.ellerel.app.tv.TvDevices
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The VPN service: starts the core session, owns the system tun while it runs and the foreground
 * notice, and stops both on DISCONNECT or revoke. Started by CONNECT (config JSON), DISCONNECT, or
 * by the system (null intent / always-on), which restores the saved config.
 */
class ElleRelService : VpnService() {
    private lateinit var prefs: PrefsStore
    /**
     * The SupervisorJob keeps one failing child from cancelling the others. onDestroy cancels this
     * scope, so a saved-config restore launched from onStartCommand dies with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * This starts as the system language and is replaced once startVpn reads uiLang from prefs. It
     * is volatile because it is written on the IO scope and read when building notification text.
     */
    @Volatile private var lang = AppLanguage.fromSystem()
    /**
     * This holds the last frame posted, which ForegroundNotice.shouldUpdate compares against to
     * skip redundant notify calls.
     */
    private var notice: ForegroundNotice.Frame? = null
    /**
     * stopVpn sets this and startVpn clears it, and onNativeSessionClosed passes it on to
     * keepSystemTun.
     */
    @Volatile private var stopping = false
    private var tun: ParcelFileDescriptor? = null
    /**
     * A non-null pump means the app owns a live tun. It is read without the lock by the
     * DnsSelfTest hooks and by onDownlinkFromNative.
     */
    @Volatile private var pump: TunPacketPump? = null
    /** Address, prefix, MTU and DNS of the tun now up; reused when a node switch sends none. */
    @Volatile private var tunSpec = NodeSwitchSettings()
    private val probeDns = ProbeDnsList()
    private val clockSync = ClockSyncReceiver()
    /**
     * This records whether the doze receiver was registered, so onDestroy unregisters only a
     * receiver that was actually registered.
     */
    private var dozeRegistered = false
    private val doze = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // applyIdle receives whether a session is wanted and the current idle mode, and
            // chooses between the two lambdas. The sleep lambda opens the reconnect monitor's
            // window first and then reports notifySleep's result into it. The wake lambda notifies
            // the core first and then records the baseline.
            DozeSleep.applyIdle(
                wantConnected,
                (getSystemService(Context.POWER_SERVICE) as PowerManager).isDeviceIdleMode,
                sleep = {
                    VpnReconnectMonitor.openSleepWindow()
                    VpnReconnectMonitor.onSleepResult(NativeCore.notifySleep())
                },
                wake = {
                    NativeCore.notifyWake()
                    VpnReconnectMonitor.noteWakeBaseline()
                },
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Both fields let companion code reach this service. onDestroy clears instance only while
        // it still points here.
        instance = this
        appContext = applicationContext
        prefs = PrefsStore(this)
        // The vip is offered only while a pump exists. closeTun leaves tunSpec as it was, so
        // without the takeIf the self-test would see the address of a closed tun.
        DnsSelfTest.tunnelVip = { tunSpec.vip4.takeIf { pump != null } }
        DnsSelfTest.tunnelUp = { pump?.running == true }
        DnsSelfTest.protect = { protect(it) }
        ClockSyncReceiver.register(this, clockSync)
        if (DozeSleep.usesDozeSleep(FeatureFlags.mifiEnabled, TvDevices.isTelevisionDevice(this))) {
            ContextCompat.registerReceiver(
                this,
                doze,
                IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            dozeRegistered = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // NOT_STICKY keeps the system from recreating the service after an explicit stop.
            ACTION_DISCONNECT -> {
                stopVpn()
                return START_NOT_STICKY
            }
            ACTION_CONNECT -> {
                // This goes foreground before any other work, because sendConnect starts the
                // service with startForegroundService.
                foreground()
                val json = intent.getStringExtra(EXTRA_CONFIG).orEmpty()
                // Void mode is chosen either by the VOID_CONFIG sentinel or by the boolean extra.
                // A missing config extra has already become "".
                val void = json == VOID_CONFIG || intent.getBooleanExtra(EXTRA_VOID, false)
                if (void && !VoidVpnGate.allowed()) {
                    Log.w(TAG, "void VPN refused")
                    // quit removes the notice that foreground() posted just above.
                    quit()
                    return START_NOT_STICKY
                }
                startVpn(json)
            }
            // A null intent is a sticky restart by the system; SERVICE_INTERFACE is the always-on
            // binding. The saved config is restored asynchronously on the main scope, and the
            // service quits if there is none.
            null, SERVICE_INTERFACE -> {
                foreground()
                scope.launch {
                    val json = restoreSavedConfig()
                    if (json != null) startVpn(json) else quit()
                }
            }
        }
        // Every path except the early returns ends here, including an action that matches none of
        // the branches.
        return START_STICKY
    }

    override fun onRevoke() {
        stopVpn()
        // The reason is stored as an encoded status key, which the UI localizes later.
        VpnBridge.rememberDisconnect(StatusCopy.encode("vpn.revoked"))
    }

    override fun onDestroy() {
        // The tun closes first, while the scope and the receivers are still in place.
        closeTun()
        ClockSyncReceiver.unregister(this, clockSync)
        if (dozeRegistered) unregisterReceiver(doze)
        scope.cancel()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun startVpn(json: String) {
        // These flags and tunReady.reset() are set before the core starts. That way a
        // session-closed callback sees the session as wanted, and switch sequence numbers from an
        // earlier session do not block new ones.
        stopping = false
        wantConnected = true
        lastConfigJson = json
        tunReady.reset()
        VpnBridge.setRunning(true)
        ElleRelApp.getInstance()?.sessionModel?.startTicking()
        // The companion io scope outlives the service. The language changes only after prefs emit,
        // so notices posted before then use the previous language.
        io.launch {
            prefs.setSessionIntent(true, json)
            lang = AppLanguage.resolve(prefs.flow.first().uiLang)
        }
        VpnReconnectMonitor.setWanted(true)
        pushSavedCandidates()
        DnsSelfTest.beforeDial()
        // The core receives the JSON with the tunnel DNS cache applied, while lastConfigJson keeps
        // the raw JSON for replays.
        val config = TunnelDnsCacheFile.applyTo(json) { Log.i(TAG, it) }
        // The core starts on its own thread, so onStartCommand returns without waiting for it.
        // lastError is read only when rc is nonzero.
        thread(name = "core-start") {
            val rc = NativeCore.start(config)
            val error = if (rc == 0) "" else NativeCore.lastError()
            Log.i(TAG, "core start rc=$rc $error")
            when {
                rc == 0 -> VpnReconnectMonitor.onSessionStarted()
                // A core that is already running goes to the reconnect monitor rather than being
                // shown as an error.
                NativeCore.isAlreadyRunning(rc, error) -> VpnReconnectMonitor.onSessionAlreadyRunning()
                else -> VpnBridge.setError(error)
            }
        }
    }

    /** Seeds the core with the last saved node candidates, policy and hosts. */
    private fun pushSavedCandidates() {
        // When nothing is saved, the core is left unseeded.
        val saved = CandidateStore.load(this) ?: return
        val rc = CandidateStore.push(
            saved,
            PushSavedAutoSwitch(NativeCore),
            PushSavedNodeCandidates(NativeCore),
            PushSavedHosts(NodeCandidates),
        )
        Log.i(TAG, "saved candidates pushed rc=$rc")
    }

    private fun stopVpn() {
        // The flags are cleared before NativeCore.stop, so a session-closed callback during the
        // stop sees the session as unwanted and does not keep the tun. closeTun then runs in any
        // case.
        stopping = true
        wantConnected = false
        VpnReconnectMonitor.setWanted(false)
        io.launch { prefs.setSessionIntent(false, "") }
        NativeCore.stop()
        closeTun()
        DnsRuntime.onStop()
        DnsSelfTest.onTunnelDown()
        VpnBridge.setRunning(false)
        quit()
    }

    private fun quit() {
        // STOP_FOREGROUND_REMOVE also takes the notice down.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Called by the core with the tunnel's settings; returns the core's packet fd, or -1. */
    fun openTunFromNative(vip: String, prefix: Int, mtu: Int, dnsCsv: String, serverIp: String): Int {
        Log.i(TAG, "open tun vip=$vip/$prefix mtu=$mtu dns=$dnsCsv server=$serverIp")
        val dns = dnsCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return buildTun(NodeSwitchSettings(vip, prefix, mtu, dns))
    }

    /**
     * Synchronized with closeTun, so a rebuild and a close cannot interleave while swapping pump
     * and tun.
     */
    @Synchronized
    private fun buildTun(spec: NodeSwitchSettings): Int {
        val plan = VpnRoutePolicy.plan(
            SplitRuntime.routeSplitEnabled,
            SplitRuntime.cidrs,
            SplitRuntime.bypassHosts,
            Build.VERSION.SDK_INT,
            spec.dns,
        )
        // InetAddress forms: the String forms parse through an Android-only InetAddress method the
        // JVM host lacks; for the numeric addresses the core gives, both do the same.
        val ip = { a: String -> InetAddress.getByName(a) }
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(spec.mtu)
            .addAddress(ip(spec.vip4), spec.prefixLen)
        spec.dns.forEach { builder.addDnsServer(ip(it)) }
        plan.includes.forEach { builder.addRoute(ip(it.networkDotted()), it.prefix) }
        // Below that SDK level, the plan's excludes are skipped and only the include routes apply.
        if (Build.VERSION.SDK_INT >= VpnRoutePolicy.EXCLUDE_ROUTE_MIN_SDK) {
            plan.excludes.forEach { builder.excludeRoute(IpPrefix(ip(it.networkDotted()), it.prefix)) }
        }
        // A ::/0 route pulls all IPv6 traffic into the tun.
        if (plan.ipv6Blackhole) builder.addRoute(ip("::"), 0)
        // establish() returns null when the app is not prepared as the VPN or has been revoked.
        val fd = builder.establish()
        if (fd == null) {
            Log.w(TAG, "establish() gave no tun descriptor")
            return -1
        }
        // Tunnel DNS is published only after establish succeeds.
        LocalDnsSelection.serviceTunnelDns = spec.dns
        FallbackDns.pushTunnelDns(spec.dns)
        val transport = AndroidPacketTransport.open()
        // next is declared before the bridge so that writeTun can reach the pump created
        // afterwards. Writes made before that assignment are dropped.
        var next: TunPacketPump? = null
        val bridge = TunDnsBridge(
            resolvers = {
                val read = InterfaceDns.read(this)
                probeDns.resolvers(read.ifaceKey, read.servers, LocalDnsSelection.tunnelDns, spec.vip4)
            },
            protect = { protect(it) },
            feedTunnel = NativeCore::feedUplink,
            writeTun = { next?.write(it) },
        )
        next = TunPacketPump(fd, bridge, NativeCore::feedUplink)
        // The new pump is started and published before the old pump stops and the old fd closes,
        // so packets always have a live pump. Errors when closing the old fd are ignored.
        val old = pump
        val oldFd = tun
        tun = fd
        tunSpec = spec
        pump = next.also { it.start() }
        transport.startDownlink(::onDownlinkFromNative)
        old?.stop()
        runCatching { oldFd?.close() }
        VpnShareController.onTunChanged(true)
        // The core gets the descriptor from the transport, not the tun fd itself.
        return transport.handoffCoreFd()
    }

    @Synchronized
    private fun closeTun() {
        // With no pump there is nothing to close; tun is only ever set together with pump.
        val p = pump ?: return
        pump = null
        p.stop()
        runCatching { tun?.close() }
        tun = null
        runCatching { NativeCore.disarmPacketChannel() }
        VpnShareController.onTunChanged(false)
    }

    /** The core's session ended: the system tun stays only while the session is still wanted. */
    fun onNativeSessionClosed() {
        // The decision weighs whether the session is wanted, whether a stop is underway, whether
        // an auth hold blocks automatic retries, and whether the app owns the tun.
        val keep = VpnTunLifecycle.keepSystemTun(
            wanted = wantConnected,
            stopping = stopping,
            fatal = AuthHold.blocksAutomatic(),
            appOwnsTun = pump != null,
        )
        Log.i(TAG, "native session closed; keep tun=$keep")
        if (!keep) closeTun()
    }

    /** Blocks until a non-VPN network with internet is up: 0, or -1 after [UPLINK_WAIT_MS]. */
    fun waitUplinkReadyFromNative(): Int {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val latch = CountDownLatch(1)
        val callback = UplinkReadyCallback(latch)
        // Networks already up are checked first; the callback then covers one coming up.
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) callback.onCapabilitiesChanged(network, caps)
        }
        if (latch.count == 0L) return 0
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(request, callback)
        return try {
            // This blocks the calling thread for up to 10 s.
            if (latch.await(UPLINK_WAIT_MS, TimeUnit.MILLISECONDS)) 0 else -1
        } finally {
            // Unregistering is wrapped in runCatching because it can throw.
            runCatching { cm.unregisterNetworkCallback(callback) }
        }
    }

    /** A packet from the core: tunnel DNS probe replies, then router DNS answers, else the tun. */
    fun onDownlinkFromNative(packet: ByteArray) {
        // Probe replies are consumed first, then router DNS answers. Any other packet is dropped
        // while no pump exists.
        if (TunnelDnsProbe.shared.consume(packet)) return
        if (RouterDnsServer.onDownlink(packet)) return
        pump?.onDownlink(packet)
    }

    private fun foreground() {
        val text = lang.t("conn.connecting")
        notice = ForegroundNotice.Frame(text, "connecting", false)
        startForeground(NOTICE_ID, notification(text))
    }

    private fun showStatus(st: SessionStatus) {
        // Once the session is no longer wanted, a late status cannot repost the notice.
        if (!wantConnected) return
        val phase = SessionUiLogic.notificationPhaseWhileStarting(isRunning(), st.phase)
        val text = if (phase == "connecting") {
            SessionUiLogic.connectingNotification(
                StatusCopy.localize(st.message, lang, phase),
                lang.t("state.connecting"),
                lang.t("conn.connecting"),
            )
        } else {
            lang.t(st.copy(phase = phase).phaseKey)
        }
        // The notice is flagged active only in the "active" phase.
        val frame = ForegroundNotice.Frame(text, phase, phase == "active")
        if (!ForegroundNotice.shouldUpdate(notice, frame)) return
        notice = frame
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTICE_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // Tapping the notice opens the launcher activity. The content intent stays null if the
        // package has no launch intent.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return NotificationCompat.Builder(this, getString(R.string.vpn_notification_channel))
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /** Rebuilds the tun for a core-driven node switch that asks for it, once per sequence. */
    private fun onNodeSwitch(st: SessionStatus) {
        val sw = st.nodeSwitched ?: return
        // A repeated sequence fails claim and is ignored.
        if (!sw.tunReadyRequired || !tunReady.claim(sw.seq)) return
        // The switch's own settings are used, or else the current tunSpec. A thrown build becomes
        // -1.
        val fd = runCatching { buildTun(sw.settings ?: tunSpec) }.getOrDefault(-1)
        // The core learns the fd through the tunReadySeq call inside this log template, so
        // removing the log line also removes that report.
        Log.i(TAG, "node switch seq=${sw.seq} ${sw.from}->${sw.to} tunReadySeq=${NativeCore.tunReadySeq(sw.seq, fd)}")
    }

    companion object {
        private const val TAG = "ElleRelService"
        const val ACTION_CONNECT = "com.ellerel.app.CONNECT"
        const val ACTION_DISCONNECT = "com.ellerel.app.DISCONNECT"
        const val EXTRA_CONFIG = "config_json"
        const val EXTRA_VOID = "void_vpn"
        const val VOID_CONFIG = "__void_vpn__"
        private const val NOTICE_ID = 17889
        /**
         * The uplink wait is 10_000 ms, or 10 s.
         */
        private const val UPLINK_WAIT_MS = 10_000L

        /** Writes that must outlive the service (session intent). */
        private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * This lives in the companion, so deduplication survives a recreated instance until
         * startVpn resets it.
         */
        private val tunReady = TunReadySeqDedupe()
        /**
         * This is never cleared, so sendConnect still works after the instance is gone.
         */
        @Volatile private var appContext: Context? = null
        @Volatile private var running = false
        /**
         * Comparing against this makes onTunnelUp fire only on an inactive-to-active edge.
         */
        @Volatile private var wasActive = false

        // The getter's JVM name differs from getInstance() below, which has the same signature.
        @Volatile
        @get:JvmName("instanceOrNull")
        var instance: ElleRelService? = null
            private set

        @Volatile
        var wantConnected: Boolean = false
            private set

        /**
         * sendConnect and restartFromWatchdog replay this raw config.
         */
        @Volatile
        var lastConfigJson: String = ""
            private set

        /** Set by router mode when the VPN server is not to be used as an upstream target. */
        @Volatile
        var routerServerBlackhole: Boolean = false

        fun getInstance(): ElleRelService? = instance

        fun isRunning(): Boolean = running

        fun setRunning(value: Boolean) {
            running = value
        }

        /** Every status the app reads from the core passes here (SessionModel.tick). */
        fun noteObservedStatus(st: SessionStatus) {
            if (AuthHold.armIfTerminal(st)) {
                ElleRelApp.getInstance()?.persistAuthTerminal(AuthHold.endCode, AuthHold.generation)
            }
            // Because of &&, rememberFatal runs only when shouldRememberFatal returns true.
            if (AuthRetryUi.shouldRememberFatal(st.endCode, st.errorCode, st.authFatalReason) &&
                AuthHold.rememberFatal(st.authFatalReason, st.authCode, st.authFailCode)
            ) {
                ElleRelApp.getInstance()?.persistAuthFatalReason(
                    AuthHold.fatalReason.orEmpty(),
                    AuthHold.fatalAuthCode,
                    AuthHold.fatalAuthFailCode,
                    AuthHold.generation,
                )
            }
            SessionEndLog.consume(st)?.let { Log.i(SessionEndLog.TAG, it) }
            VpnReconnectMonitor.onSessionStatus(st)
            val stalled = st.tunnelPingState == "stalled"
            // The tunnel counts as healthy only while it is active and not stalled.
            LocalDnsPolicy.shared.observeTunnel(stalled, st.isActive && !stalled)
            if (st.isActive && !wasActive) DnsSelfTest.onTunnelUp()
            wasActive = st.isActive
            // The tun is rebuilt for a node switch before the notice is refreshed.
            instance?.onNodeSwitch(st)
            instance?.showStatus(st)
        }

        /** Watchdog fallback: stops the core and sends CONNECT again with the last config. */
        fun restartFromWatchdog(): Boolean {
            // With no wanted session or no recorded config, this returns false without stopping
            // anything.
            if (!wantConnected || lastConfigJson.isBlank()) return false
            NativeCore.stop()
            return sendConnect()
        }

        /** An explicit upstream change (router mode): start, hard-end or reconnect the session. */
        fun reconnectForNetworkChange(reason: String) {
            // The phase comes from a fresh status read, not from the last observed one.
            val phase = SessionStatus.fromJson(NativeCore.statusJson()).phase
            val call = ExplicitNetReconnect.call(instance != null, wantConnected, phase)
            Log.i(TAG, "network reconnect reason=$reason phase=$phase call=$call")
            when (call) {
                ExplicitNetReconnect.Call.START_VPN -> sendConnect()
                ExplicitNetReconnect.Call.HARD_END -> NativeCore.requestHardEnd()
                ExplicitNetReconnect.Call.RECONNECT_NOW -> NativeCore.reconnectNow(reason)
            }
        }

        private fun sendConnect(): Boolean {
            // A false result means no context was ever recorded, because onCreate never ran in
            // this process.
            val ctx = appContext ?: return false
            if (!wantConnected || lastConfigJson.isBlank()) return false
            val intent = Intent(ctx, ElleRelService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_CONFIG, lastConfigJson)
            // A failed start is logged and returned as false instead of being thrown.
            return runCatching { ContextCompat.startForegroundService(ctx, intent) }
                .onFailure { Log.w(TAG, "restart: ${it.message}") }
                .isSuccess
        }
    }
}
