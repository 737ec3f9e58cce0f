/*
 * Sets up process-wide state when the app starts: it opens the preference and secret stores,
 * initializes the split, DNS and MiFi helpers, builds AppModel and SessionModel, and wires model
 * callbacks to reconnect logic. A process lifecycle observer passes foreground and background
 * changes to the models and to DNS health. Longer work runs on ioScope, and UI-facing work runs on
 * appScope. Router management starts at most once, behind a synchronized flag. Startup may restart
 * the VPN from the last saved session intent. The auth persistence methods check
 * AuthHold.generation before and after writing, so a newer auth attempt discards stale state.
 */
package com.ellerel.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ellerel.app.core.AuthHold
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.ReconnectPolicy
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.decoy.DecoyController
import com.ellerel.app.dns.DnsHealth
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.DnsSelfTest
import com.ellerel.app.dns.FallbackDns
import com.ellerel.app.dns.VpnRequiredDnsList
import com.ellerel.app.mifi.DawnKeepaliveService
import com.ellerel.app.mifi.DawnMiFiNsd
import com.ellerel.app.mifi.DawnMiFiRuntime
import com.ellerel.app.mifi.DawnMiFiServer
import com.ellerel.app.mifi.RouterDnsServer
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.model.MifiGate
import com.ellerel.app.model.SessionModel
import com.ellerel.app.net.LearnedDnsWatcher
import com.ellerel.app.net.VpnReconnectMonitor
import com.ellerel.app.share.RouterSplitRouting
import com.ellerel.app.share.VpnShareController
import com.ellerel.app.split.SplitStore
import com.ellerel.app.tv.TvDevices
import com.ellerel.app.vpn.ElleRelService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ElleRelApp : Application() {
    lateinit var prefs: PrefsStore
        private set
    lateinit var secrets: SecretStore
        private set
    lateinit var appModel: AppModel
        private set
    lateinit var sessionModel: SessionModel
        private set
    /**
     * Main.immediate runs a launch at once when the caller is already on the main thread.
     * SupervisorJob keeps one failing child from cancelling its siblings.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Read and written only inside the synchronized startRouterManagement, and never reset, so a
     * second call is a no-op.
     */
    private var routerStarted = false

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that anything reached during the rest of onCreate can already find the
        // app through getInstance.
        instance = this
        prefs = PrefsStore(this)
        secrets = SecretStore(this)
        // These file-backed helpers are initialized before AppModel and SessionModel are
        // constructed below.
        SplitStore.init(filesDir)
        VpnRequiredDnsList.init(this)
        DnsRuntime.init(filesDir)
        FallbackDns.init(filesDir)
        MifiGate.init(this)
        LearnedDnsWatcher.start(this)
        DnsSelfTest.install(this)
        appModel = AppModel(this, prefs, secrets, appScope)
        sessionModel = SessionModel(this, appModel, prefs, appScope)
        // A split toggle reconnects on appScope, and only if the VPN is already running.
        appModel.setOnSplitToggled {
            appScope.launch { sessionModel.reconnectIfVpnRunning() }
        }
        appModel.setOnSplitCountryChanged {
            VpnReconnectMonitor.onUserRegionChanged()
        }
        appModel.setOnServerProbeTargetsChanged {
            VpnReconnectMonitor.onServerProbeTargetsChanged()
        }
        // ProcessLifecycleOwner reports onStart when the first activity becomes visible and onStop
        // when the app leaves the foreground as a whole. On each start, a split refresh is also
        // requested.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                appModel.setNotificationsForeground(true)
                DnsHealth.setForeground(true)
                appModel.requestSplitRefresh("foreground")
            }
            override fun onStop(owner: LifecycleOwner) {
                appModel.setNotificationsForeground(false)
                DnsHealth.setForeground(false)
            }
        })
        createNotificationChannel()
        NativeCore.ensureLoaded()
        DecoyController.start(this)
        // Pushes the current locale once at startup, because onConfigurationChanged fires only on
        // later changes.
        notifyLocaleFrom(resources.configuration)
        VpnReconnectMonitor.start(this)
        // Hotspot sharing is not started on television devices, even when the feature flag is on.
        if (FeatureFlags.hotspotShareEnabled && !TvDevices.isTelevisionDevice(this)) {
            VpnShareController.start(this, prefs)
        }
        DawnKeepaliveService.start(this)
        // The MiFi gate is refreshed off the main thread, and router management starts only if
        // refresh returns true.
        ioScope.launch {
            if (MifiGate.refresh(this@ElleRelApp)) startRouterManagement()
        }
        ioScope.launch {
            // This runs for every preference emission for the life of the process. With autoStart
            // on, the keepalive service is started. With it off, the service is stopped only when
            // the VPN service is not running.
            prefs.flow.collect { p ->
                if (!FeatureFlags.mifiEnabled) return@collect
                if (p.autoStart) DawnKeepaliveService.start(this@ElleRelApp)
                else if (!ElleRelService.isRunning()) DawnKeepaliveService.stop(this@ElleRelApp)
            }
        }
        maybeResumeVpn()
    }

    @Synchronized
    fun startRouterManagement() {
        // The flag is set before the start steps run. If one of them throws, later calls still
        // return here, and nothing retries.
        if (routerStarted || !FeatureFlags.mifiEnabled) return
        routerStarted = true
        createNotificationChannel()
        VpnShareController.start(this, prefs)
        appModel.bootstrap()
        val runtime = DawnMiFiRuntime(this, prefs)
        RouterSplitRouting.start(this)
        RouterDnsServer.start()
        runtime.start()
        // The server gets the runtime only after runtime.start() has been called.
        DawnMiFiServer(runtime).start()
        DawnMiFiNsd.advertise(this)
        DawnKeepaliveService.start(this)
    }

    /** Main-thread half of a connect asked for from the router: the session shows connecting, as the Home button does. */
    fun startMainAction() = sessionModel.beginUserConnect()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        notifyLocaleFrom(newConfig)
    }

    fun notifyLocaleFrom(config: Configuration) {
        // Configuration changes can arrive before onCreate has assigned appModel, and this guard
        // drops them.
        if (!::appModel.isInitialized) return
        appModel.onSystemLocaleChanged(primaryLocale(config))
    }

    private fun maybeResumeVpn() {
        ioScope.launch {
            // Only the first stored snapshot is read. If reading it fails, the resume attempt is
            // abandoned without a log.
            val p = try {
                prefs.flow.first()
            } catch (_: Throwable) {
                return@launch
            }
            // A terminal auth code blocks auto-resume, and AuthHold is restored from the stored
            // code so the hold survives a restart.
            if (ReconnectPolicy.isTerminalCode(p.authTerminalEnd)) {
                AuthHold.restore(p.authTerminalEnd)
                Log.i(TAG, "resume skipped: auth terminal ${p.authTerminalEnd}")
                return@launch
            }
            if (!p.wantConnected || p.lastConfigJson.isBlank()) return@launch
            // A non-null result means the user has not yet granted VPN consent, and that dialog
            // cannot be shown from here.
            if (VpnService.prepare(this@ElleRelApp) != null) {
                Log.i(TAG, "resume skipped: VPN permission needed")
                return@launch
            }
            Log.i(TAG, "resume wantConnected session (On-Demand)")
            val i = Intent(this@ElleRelApp, ElleRelService::class.java).apply {
                action = "com.ellerel.app.CONNECT"
                putExtra("config_json", p.lastConfigJson)
            }
            try {
                // A foreground service start can throw, for example when a background start is not
                // allowed. The error is logged and the resume is dropped.
                ContextCompat.startForegroundService(this@ElleRelApp, i)
            } catch (t: Throwable) {
                Log.w(TAG, "resume service: ${t.message}")
            }
        }
    }

    fun persistAuthFatalReason(reason: String, authCode: Int?, authFailCode: Int, generation: Int) {
        ioScope.launch {
            try {
                // The reason is written only if no newer auth attempt has begun since the caller
                // captured the generation.
                if (AuthHold.generation != generation) return@launch
                prefs.setAuthFatalReason(reason, authCode, authFailCode)
                // A newer auth attempt started meanwhile: drop the stale reason
                if (AuthHold.generation != generation) prefs.setAuthFatalReason(null, null, 0)
            } catch (t: Throwable) {
                Log.w(TAG, "persist auth reason: ${t.message}")
            }
        }
    }

    /**
     * Example: the caller passes generation 3, and AuthHold moves to 4 while the hold is being
     * saved. The second check then fails, so the hold is cleared and, if the service still wants
     * to connect, the session intent is saved again with its last config.
     */
    fun persistAuthTerminal(code: String, generation: Int) {
        ioScope.launch {
            try {
                if (AuthHold.generation != generation) return@launch
                prefs.setAuthTerminalHold(code)
                if (AuthHold.generation == generation) return@launch
                // Superseded by a newer attempt: undo the hold and keep the session intent
                prefs.clearAuthTerminal()
                if (!ElleRelService.wantConnected) return@launch
                prefs.setSessionIntent(true, ElleRelService.lastConfigJson)
            } catch (t: Throwable) {
                Log.w(TAG, "persist auth terminal: ${t.message}")
            }
        }
    }

    private fun createNotificationChannel() {
        // With no NotificationManager, no channels are created.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val vpn = NotificationChannel(
            getString(R.string.vpn_notification_channel),
            getString(R.string.vpn_notification_title),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "VPN connection status"
        }
        manager.createNotificationChannel(vpn)
        // The MiFi channel exists only when MiFi is enabled, and IMPORTANCE_MIN keeps its
        // notification as quiet as possible.
        if (FeatureFlags.mifiEnabled) {
            manager.createNotificationChannel(
                NotificationChannel(
                    getString(R.string.mifi_notification_channel),
                    getString(R.string.mifi_notification_title),
                    NotificationManager.IMPORTANCE_MIN
                ).apply { description = "DawnMiFi local management / boot keepalive" }
            )
        }
    }

    companion object {
        private const val TAG = "ElleRelApp"

        // The getter's JVM name differs from getInstance() below, which has the same signature.
        @Volatile
        @get:JvmName("instanceOrNull")
        var instance: ElleRelApp? = null
            private set

        /**
         * Returns null until onCreate has run.
         */
        fun getInstance(): ElleRelApp? = instance

        /**
         * An empty locale list falls back to the JVM default locale. Otherwise the first,
         * highest-priority locale is used.
         */
        fun primaryLocale(config: Configuration): Locale =
            if (config.locales.isEmpty) Locale.getDefault() else config.locales[0]
    }
}
