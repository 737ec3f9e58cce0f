/*
 * Serves the router's LAN management API and keeps the router's background work running. Each API
 * handler works out its reply from a few sources: the `snap` copy of saved settings (kept current
 * by a prefs collector), `RouterSettings`, the app model state and root shell scripts, whose
 * success is judged by a marker line in their output. `start` launches the long-running loops on
 * one IO scope and wires hooks into the `RouterUpstream` and `MiFiPower` singletons. Network
 * callbacks and a successful Wi-Fi connect send to `upstreamWakeups` to cut the upstream loop's
 * wait short. Routes this class does not match fall through to the `DawnMiFiActions` default
 * `management`.
 */
package com.ellerel.app.mifi

import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import com.ellerel.app.ElleRelApp
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.core.NativeCore
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.share.RootShell
import com.ellerel.app.share.VpnShareController
import com.ellerel.app.share.VpnShareIfaces
import com.ellerel.app.vpn.ElleRelService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Router mode: answers the LAN management API for [DawnMiFiServer] and, in [start], runs what the
 * router lives on (upstream selection, captive portal, auth DNS, power, saved-Wi-Fi auto-join).
 * API handlers run on the server's pool threads.
 */
class DawnMiFiRuntime(val owner: ElleRelApp, val prefs: PrefsStore) : DawnMiFiActions {
    /** Latest saved settings, kept current by [SnapCollector]. */
    @Volatile var snap = PrefsStore.Saved()
    /** Network callbacks wake the upstream loop early. */
    val upstreamWakeups = Channel<Unit>(Channel.CONFLATED)
    /**
     * The SupervisorJob keeps one failed loop from cancelling the others. Dispatchers.IO suits
     * these loops because they block on root shell commands and file reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val settings = RouterSettings(owner, owner.secrets)
    private val environment = RouterEnvironment(owner)
    private val portal = RouterCaptivePortal(owner, ::accountPage) { settings.captiveEnabled }
    /**
     * Maps each SSID to the elapsedRealtime of its last join attempt. Only the autoJoin loop
     * writes it, and it is handed to WifiAutoConnectPolicy.choose along with the current time.
     */
    private val joinTriedAt = HashMap<String, Long>()
    /**
     * True only while a captive-portal login has paused a VPN that the user wanted connected. The
     * suspendVpn hook sets it and restoreVpn clears it; it is volatile because those hooks may be
     * called from other threads.
     */
    @Volatile private var vpnSuspended = false

    /**
     * Each call launches a fresh set of loops and registers another network callback, so it is
     * meant to run once per runtime.
     */
    fun start() {
        // The collection lasts as long as the scope, so `snap` and `configuredToken` follow every
        // saved-settings change.
        scope.launch { prefs.flow.collect(SnapCollector(this@DawnMiFiRuntime)) }
        ConnectionJournal.initRouter(owner.filesDir)
        // A missing ConnectivityManager (the `!!`) or a failed registration is swallowed. The
        // upstream loop then wakes only when its tick timeout ends.
        runCatching {
            val connectivity = owner.getSystemService(ConnectivityManager::class.java)!!
            connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), NetworkWatcher(connectivity, this))
        }
        // The hooks are assigned before the tick loop is launched, so the first tick already sees
        // them.
        RouterUpstream.hotspotClients = ::hotspotClients
        // A hotel Wi-Fi login pauses a wanted VPN; the next selection brings it back.
        RouterUpstream.suspendVpn = {
            vpnSuspended = ElleRelService.wantConnected
            if (vpnSuspended) scope.launch { StartMainDisconnect(this@DawnMiFiRuntime).run() }
        }
        // Reconnects only if the VPN was wanted when it was paused. The flag is cleared first, so
        // a repeated restore does not start a second connect.
        RouterUpstream.restoreVpn = {
            if (vpnSuspended) { vpnSuspended = false; scope.launch { connectWhenIdle() } }
        }
        // Settings hold seconds and the grace timer takes milliseconds, so 30 s becomes 30000 ms.
        // applySettings repeats this conversion when the value changes.
        RouterUpstream.wifiLossGrace.graceMs = settings.wifiLossGraceSeconds * 1000L
        // Each pass waits at most nextTickMs. Whether the wait ends by timeout or by the wakeup
        // receiver returning, one tick follows.
        scope.launch {
            while (isActive) {
                // Sleeps until the next tick is due or a network change wakes it.
                withTimeoutOrNull(RouterUpstream.nextTickMs()) { UpstreamWakeupReceiver(this@DawnMiFiRuntime).run() }
                // Any exception from a tick is swallowed so the loop keeps running. The SSID
                // passed in is blank when `iw` reports none.
                runCatching { RouterUpstream.tick(owner, staLink().ssid.orEmpty()) }
            }
        }
        // A second, independent loop polls every 5 s but runs the quick DNS check only while
        // RouterUpstream asks for fast checks.
        scope.launch {
            while (isActive) {
                delay(5_000)
                if (RouterUpstream.needsFastCheck()) runCatching { RouterUpstream.quickDnsCheck(owner) }
            }
        }
        // The captive portal, auth DNS and environment sensing start after the upstream loops. GPS
        // is then switched to the saved setting.
        portal.start()
        RouterAuthDns.start(owner)
        environment.start()
        environment.updateGps(settings.gpsEnabled)
        // stopVpn blocks until the disconnect finishes and reports whether the VPN had been
        // running. startVpn only launches a connect and returns at once.
        MiFiPower.start(owner, scope, MiFiPower.Hooks(
            clients = ::hotspotClients,
            stopVpn = {
                ElleRelService.isRunning().also { running -> if (running) runBlocking<Unit> { StartMainDisconnect(this@DawnMiFiRuntime).run() } }
            },
            startVpn = { scope.launch { connectWhenIdle() } },
            wifiUpstreamOn = { RootShell.exec("cmd wifi set-wifi-enabled enabled", 12_000) },
        ))
        // The saved auto-connect setting is applied to the system once before the join loop
        // begins.
        scope.launch {
            RouterWifiAutoJoin.apply(owner, settings.wifiAutoConnect)
            autoJoin()
        }
    }

    /** Joins the best saved Wi-Fi in range when a scan is due and no Wi-Fi uplink is healthy. */
    private suspend fun autoJoin() {
        // Zero means no scan yet and is passed to scanReason as the last scan time.
        var lastScan = 0L
        while (scope.isActive) {
            delay(10_000)
            val now = SystemClock.elapsedRealtime()
            val saved = settings.savedWifi()
            val (stopped, arrived) = environment.triggers(saved)
            val healthy = RouterUpstream.wifiHealth == UpstreamPolicy.Health.ONLINE
            // A null reason skips the rest of this pass without scanning. lastScan only moves
            // forward when a scan is actually run.
            val reason = UpstreamPolicy.scanReason(now, lastScan, settings.scanIntervalSeconds * 1000L, healthy, stopped, arrived) ?: continue
            lastScan = now
            val scan = DawnMiFiWifi.parseScan(RootShell.exec(DawnMiFiWifi.scanScript(), 15_000).output)
            // The attempt time is recorded before connecting, so a failed join counts toward
            // spacing later tries of that SSID just as a successful one does.
            val pick = WifiAutoConnectPolicy.choose(settings.wifiAutoConnect, healthy, saved, scan, joinTriedAt, now) ?: continue
            joinTriedAt[pick.ssid] = now
            // Success means the connect script printed its accepted marker within 20 s.
            val joined = RootShell.exec(DawnMiFiWifi.connectScript(pick.ssid, pick.password, pick.security), 20_000)
                .output.contains("ellerel-wifi: accepted")
            // Each attempt is journaled with its outcome and the reason the scan ran.
            ConnectionJournal.event("wifi_autojoin", if (joined) "joined" else "join_failed",
                JSONObject().put("ssid", pick.ssid).put("scan_reason", reason))
        }
    }

    /** Stations on the hotspot from the ARP table; null when it cannot be read. */
    private fun hotspotClients(): Int? = runCatching {
        File("/proc/net/arp").readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .count { it.size >= 6 && it[5] == "ap0" && it[2] != "0x0" }
    }.getOrNull()

    /**
     * Runs `iw dev wlan0 link` with a 4 s limit. Both the tick loop and wifiStatus use it.
     */
    private fun staLink() = DawnMiFiWifi.parseIwLink(RootShell.exec("iw dev wlan0 link", 4_000).output)

    /**
     * The account counts as having a credential when either a password or a token is non-blank. A
     * blank fatal reason is passed as null, and the current time is passed in epoch seconds.
     */
    private fun accountPage(): RouterAccountGate.Page {
        val state = owner.appModel.state.value
        return RouterAccountGate.page(
            snap.username,
            owner.secrets.password().isNotBlank() || owner.secrets.token().isNotBlank(),
            state.subExpiresAt,
            state.subStatus,
            snap.authFatalReason.ifBlank { null },
            System.currentTimeMillis() / 1000,
        )
    }

    /**
     * Handlers return (HTTP status, JSON body) pairs. `management` turns these into a
     * DawnMiFiResponse.
     */
    private fun ok(json: String = "{\"ok\":true}") = 200 to json

    /**
     * Error bodies always use the shared envelope, and the message defaults to the error code.
     */
    private fun fail(code: Int, error: String, message: String = error) = code to DawnMiFiErrors.body(code, error, message)

    override fun routerAllowed(): Boolean = FeatureFlags.mifiEnabled

    override fun configuredToken(): String = snap.mifiToken

    override fun managementPasswordValid(candidate: String?): Boolean = settings.managementPasswordValid(candidate)

    /**
     * Every feature flag is fixed to true except wifiPower, which depends on the device.
     */
    override fun capabilitiesJson(): String = DawnMiFiCapabilities.json(
        Build.MODEL,
        Build.DISPLAY,
        DawnMiFiCapabilities.Features(blackhole = true, cellularSignal = true, shareVpnHotspot = true, wifiPower = MiFiPower.supported()),
    )

    /**
     * Blocks the pool thread while the device id is fetched. A NativeCore status that fails to
     * parse becomes an empty object, a node without a name shows its id, and an unknown screen
     * becomes JSON null.
     */
    override fun statusJson(): String {
        val state = owner.appModel.state.value
        val share = VpnShareController.status.value
        val screen = DeviceScreenInfo.read(owner)
        return JSONObject()
            .put("ok", true)
            .put("model", Build.MODEL)
            .put("device_id", runBlocking { ensureDeviceId() })
            .put("account", JSONObject().put("username", snap.username).put("required_action", accountPage().name.lowercase()))
            .put("vpn", JSONObject()
                .put("running", ElleRelService.isRunning())
                .put("want_connected", ElleRelService.wantConnected)
                .put("selected_server_id", state.selectedServerId)
                .put("session", runCatching { JSONObject(NativeCore.statusJson()) }.getOrElse { JSONObject() }))
            .put("nodes", JSONArray(state.nodes.map { JSONObject().put("id", it.serverId).put("name", it.name ?: it.id) }))
            .put("upstream", RouterUpstream.json())
            .put("captive_portal", portal.status())
            .put("hotspot", JSONObject(hotspotGet()))
            .put("share_vpn_hotspot", JSONObject().put("enabled", share.preferenceOn).put("applied", share.applied))
            .put("cellular", RouterCellularSignal.json())
            .put("screen", JSONObject().put("has_screen", screen.hasScreen ?: JSONObject.NULL).put("detection", screen.detection))
            .put("environment", environment.json())
            .put("power_sleeping", MiFiPower.sleeping)
            .toString()
    }

    /**
     * Replies 202 at once. The disconnect, the main launch and the wait-then-connect run in that
     * order inside one coroutine.
     */
    override fun reconnect(): Pair<Int, String> {
        scope.launch {
            StartMainDisconnect(this@DawnMiFiRuntime).run()
            startMainLaunch()
            WaitThenConnect(this@DawnMiFiRuntime).run()
        }
        return 202 to "{\"ok\":true,\"accepted\":true}"
    }

    /**
     * Blocks the calling pool thread until the portal login finishes. A missing node port defaults
     * to 443. A CloudException with httpCode 403 maps to 401, while an IOException or a null
     * httpCode maps to 502.
     */
    override fun login(username: String, password: String): Pair<Int, String> = runBlocking {
        try {
            val node = owner.appModel.loginForRouter(username, password)
            saveLoginConfig(username, node.host.orEmpty(), node.port ?: 443, node.resolvedPin(), node.sni.orEmpty(), snap, snap.lastConfigJson)
            if (snap.autoReconnect) scope.launch { WaitThenConnect(this@DawnMiFiRuntime).run() }
            ok(JSONObject().put("ok", true).put("username", username).put("server_id", node.serverId).toString())
        } catch (e: Exception) {
            // The portal refusing the account is a 401; anything else (portal unreachable) a 502.
            fail(if ((e as? CloudException)?.httpCode in 400..499) 401 else 502, "login_failed", e.message.orEmpty())
        }
    }

    override fun logout(): Pair<Int, String> = runBlocking { logoutRouter(); ok() }

    /**
     * Merges the prefs snapshot, the live app state, the router settings and service fields.
     * wifi_power is JSON null when the device cannot set it.
     */
    override fun settingsGet(): String {
        val saved = runBlocking { prefs.snapshot() }
        val state = owner.appModel.state.value
        return JSONObject()
            .put("auto_reconnect", saved.autoReconnect)
            .put("boot_autostart", saved.autoStart)
            .put("smart_split", state.routeSplit)
            .put("split_country", state.splitCountry)
            .put("share_vpn_hotspot", saved.shareVpnHotspot)
            .put("wifi_auto_connect", settings.wifiAutoConnect)
            .put("captive_enabled", settings.captiveEnabled)
            .put("gps_enabled", settings.gpsEnabled)
            .put("scan_interval_s", settings.scanIntervalSeconds)
            .put("wifi_loss_grace_s", settings.wifiLossGraceSeconds)
            .put("vpn_server_blackhole", ElleRelService.routerServerBlackhole)
            .put("wifi_power", if (MiFiPower.supported()) MiFiPower.read().key else JSONObject.NULL)
            .put("saved_wifi", JSONArray(settings.savedWifi().map(settings::metadata)))
            .toString()
    }

    /**
     * Only non-null arguments are applied. The reply carries the full settings as read back
     * afterwards.
     */
    override fun settingsSet(autoReconnect: Boolean?, bootAutostart: Boolean?): Pair<Int, String> = runBlocking {
        autoReconnect?.let { prefs.setAutoReconnect(it) }
        bootAutostart?.let { SettingsAutostartSetter(this@DawnMiFiRuntime, it).run() }
        ok(settingsGet())
    }

    /** POST /api/v1/settings: every field present is applied; absent ones keep their values. */
    private fun applySettings(body: JSONObject): Pair<Int, String> {
        // wifi_power is checked and applied first. A bad or failed value returns before any other
        // field in the body is touched.
        if (body.has("wifi_power")) {
            val level = MiFiPowerPlan.WifiPower.parse(body.getString("wifi_power")) ?: return fail(400, "wifi_power must be saving|standard|max")
            if (!MiFiPower.applyWifiPower(level)) return fail(502, "wifi_power_failed")
        }
        // Shared management fields are applied, blocking, before the router-only fields below.
        runBlocking { applyManagementBody(body) }
        (body.opt("wifi_auto_connect") as? Boolean)?.let {
            // The setting is stored right away, while applying it to the system runs later on the
            // scope.
            settings.wifiAutoConnect = it
            scope.launch { RouterWifiAutoJoin.apply(owner, it) }
        }
        (body.opt("captive_enabled") as? Boolean)?.let { settings.captiveEnabled = it }
        (body.opt("gps_enabled") as? Boolean)?.let { settings.gpsEnabled = it; environment.updateGps(it) }
        (body.opt("scan_interval_s") as? Number)?.let { settings.scanIntervalSeconds = it.toInt() }
        (body.opt("wifi_loss_grace_s") as? Number)?.let {
            settings.wifiLossGraceSeconds = it.toInt()
            RouterUpstream.wifiLossGrace.graceMs = settings.wifiLossGraceSeconds * 1000L
        }
        (body.opt("vpn_server_blackhole") as? Boolean)?.let { ElleRelService.routerServerBlackhole = it }
        // boot_autostart wins, and auto_start is read only when it is absent. Values that are not
        // booleans are ignored by the `as?` casts.
        return settingsSet(body.opt("auto_reconnect") as? Boolean, (body.opt("boot_autostart") ?: body.opt("auto_start")) as? Boolean)
    }

    /** Saves a Wi-Fi for auto-join; `use_current` records the current GPS fix as its place. */
    private fun saveWifi(body: JSONObject): Pair<Int, String> {
        // The SSID is trimmed. An empty password is passed to validation as null but stored as
        // given, and a JSON null security becomes null.
        val ssid = body.optString("ssid").trim()
        val password = body.optString("password")
        val security = if (body.isNull("security")) null else body.optString("security")
        DawnMiFiWifi.validate(ssid, password.ifEmpty { null }, security)?.let { return fail(400, it) }
        // With use_current set and no GPS fix, the reply is 409 and nothing is saved.
        val here = if (body.optBoolean("use_current")) environment.location() ?: return fail(409, "no_location_fix") else null
        // Explicit coordinates are used only when there is no current fix. Missing coordinates
        // read as NaN and are stored as null. The radius defaults to 300 m and the priority to 0.
        settings.saveWifi(RouterSettings.Wifi(
            ssid, password, DawnMiFiWifi.normalizeSecurity(security, password),
            latitude = here?.latitude ?: body.optDouble("latitude").takeUnless { it.isNaN() },
            longitude = here?.longitude ?: body.optDouble("longitude").takeUnless { it.isNaN() },
            radiusMeters = body.optInt("radius_m", 300), priority = body.optInt("priority", 0),
        ))
        return ok(JSONArray(settings.savedWifi().map(settings::metadata)).toString())
    }

    /**
     * A path such as `/api/v1/wifi/saved/?x=1` matches as `/api/v1/wifi/saved`. A body that fails
     * to parse becomes an empty object, so handlers see their defaults.
     */
    override fun management(req: DawnMiFiRequest): DawnMiFiResponse {
        val route = req.path.substringBefore('?').trimEnd('/')
        val post = req.method.equals("POST", ignoreCase = true)
        val body = runCatching { JSONObject(req.body.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        val result = when {
            route == "/api/v1/settings" && post -> applySettings(body)
            route == "/api/v1/management/password" && post ->
                if (settings.changeManagementPassword(body.optString("current_password"), body.optString("new_password"))) ok()
                else fail(400, "password_change_rejected")
            // A missing or blank id yields 400. Otherwise the selection is made with the current
            // running state and the previous selection.
            route == "/api/v1/nodes/select" && post -> body.optString("id").trim().ifEmpty { null }?.let { id ->
                selectServerAndNotify(id, ElleRelService.isRunning(), owner.appModel.state.value.selectedServerId)
                ok()
            } ?: fail(400, "id required")
            route == "/api/v1/wifi/saved" && post -> saveWifi(body)
            // Any non-POST method on this path lists the saved networks.
            route == "/api/v1/wifi/saved" -> ok(JSONArray(settings.savedWifi().map(settings::metadata)).toString())
            route == "/api/v1/wifi/saved/forget" && post -> { settings.forgetWifi(body.optString("ssid").trim()); ok() }
            route == "/api/v1/diagnostics" -> ok(ConnectionJournal.json())
            else -> return super.management(req)
        }
        return DawnMiFiResponse(result.first, result.second)
    }

    /** Hotel Wi-Fi login from the LAN page: register a client, add time, or skip the Wi-Fi. */
    override fun publicAuth(req: DawnMiFiRequest): DawnMiFiResponse? {
        // Returns null for any other path or method so the caller can try its other handlers. The
        // action defaults to start, and a blank client_ip falls back to the request's remote host.
        if (req.path.substringBefore('?').trimEnd('/') != "/upstream/auth" || !req.method.equals("POST", ignoreCase = true)) return null
        val body = runCatching { JSONObject(req.body) }.getOrElse { JSONObject() }
        val done = when (body.optString("action", "start")) {
            "extend" -> RouterUpstream.extend()
            "skip" -> RouterUpstream.skip(owner)
            else -> RouterUpstream.startAuth(owner, body.optString("client_ip").ifBlank { req.remoteHost })
        }
        // When RouterUpstream rejects the action (returns false), the reply is 409.
        return if (done) DawnMiFiResponse.ok(RouterUpstream.json().toString()) else DawnMiFiResponse.err(409, "not_awaiting_auth")
    }

    /**
     * Unknown paths give null. Known ones are wrapped as HTML.
     */
    override fun web(path: String): DawnMiFiResponse? = when (path) {
        "/" -> DawnMiFiWeb.panel
        RouterAccountGate.Page.Login.path -> DawnMiFiWeb.login
        RouterAccountGate.Page.Renew.path -> DawnMiFiWeb.renew
        "/upstream/auth" -> DawnMiFiWeb.upstream(RouterUpstream.portalUrl)
        else -> null
    }?.let { DawnMiFiResponse.html(it) }

    /**
     * A blank saved band reports as "any". clients is JSON null when the ARP table cannot be read.
     */
    override fun hotspotGet(): String {
        val saved = runBlocking { prefs.snapshot() }
        return JSONObject()
            .put("ssid", saved.hotspotSsid)
            .put("band", saved.hotspotBand.ifBlank { "any" })
            .put("active", VpnShareIfaces.ifaceUp("ap0"))
            .put("clients", hotspotClients() ?: JSONObject.NULL)
            .toString()
    }

    /**
     * MiFiPower is told about the user change both before and after the script runs.
     */
    override fun hotspotConfig(ssid: String, password: String?, band: String?): Pair<Int, String> {
        MiFiPower.noteUserHotspotChange()
        val out = RootShell.exec(DawnMiFiSoftAp.applyScript(ssid, password.orEmpty(), band), 30_000).output
        MiFiPower.noteUserHotspotChange()
        // Success needs the script's started marker. On failure the last 160 characters of the
        // output are returned as the message.
        if (!out.contains("ellerel-softap: started")) return fail(502, "softap_failed", out.trim().takeLast(160))
        // Settings are saved only after the access point has started. A band that does not
        // normalize is saved as "any".
        runBlocking { saveHotspotConfig(ssid, DawnMiFiSoftAp.normalizeBand(band) ?: "any") }
        return ok(hotspotGet())
    }

    /**
     * Fields the link or address parse cannot supply are reported as JSON null.
     */
    override fun wifiStatus(): String {
        val link = staLink()
        return JSONObject()
            .put("connected", link.connected)
            .put("ssid", link.ssid ?: JSONObject.NULL)
            .put("bssid", link.bssid ?: JSONObject.NULL)
            .put("rssi", link.rssi ?: JSONObject.NULL)
            .put("ip", DawnMiFiWifi.parseIpv4(RootShell.exec("ip -4 addr show dev wlan0", 4_000).output) ?: JSONObject.NULL)
            .put("health", RouterUpstream.wifiHealth.name.lowercase())
            .toString()
    }

    /**
     * A failed scan gives an empty list rather than an error. Results are ordered strongest signal
     * first.
     */
    override fun wifiScan(): String {
        val result = RootShell.exec(DawnMiFiWifi.scanScript(), 15_000)
        val nets = if (result.ok) DawnMiFiWifi.parseScan(result.output) else emptyList()
        return DawnMiFiWifi.networksJson(nets.sortedWith(RssiDescending<Unit>()))
    }

    /**
     * Replies 202 because the association finishes later. The conflated channel keeps at most one
     * pending wakeup however many connects arrive.
     */
    override fun wifiConnect(ssid: String, password: String?, security: String?): Pair<Int, String> {
        val out = RootShell.exec(DawnMiFiWifi.connectScript(ssid, password, security), 20_000).output
        if (!out.contains("ellerel-wifi: accepted")) return fail(502, "wifi_connect_failed", out.trim().takeLast(160))
        upstreamWakeups.trySend(Unit)
        return 202 to JSONObject().put("ok", true).put("ssid", ssid).toString()
    }

    /**
     * Success is judged only by the disconnected marker in the script output.
     */
    override fun wifiDisconnect(): Pair<Int, String> =
        if (RootShell.exec(DawnMiFiWifi.disconnectScript(), 12_000).output.contains("ellerel-wifi: disconnected")) ok()
        else fail(502, "wifi_disconnect_failed")

    /**
     * Every saved network id with a matching SSID is forgotten. all() stops at the first id whose
     * script lacks the forgot marker, and no match at all gives 404.
     */
    override fun wifiForget(ssid: String): Pair<Int, String> {
        val ids = DawnMiFiWifi.parseSavedNetworks(RootShell.exec("cmd wifi list-networks", 8_000).output)
            .filter { it.ssid == ssid }.map { it.id }
        if (ids.isEmpty()) return fail(404, "not saved")
        val forgot = ids.all { RootShell.exec(DawnMiFiWifi.forgetScript(it), 8_000).output.contains("ellerel-wifi: forgot") }
        return if (forgot) ok() else fail(502, "wifi_forget_failed")
    }
}
