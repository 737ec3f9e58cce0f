/*
 * Decides each LAN management reply by running the request through gates in a fixed order:
 * hardware, web panel, Origin, public auth, JSON field types, token, then password lockout and
 * check. Only a request that passes every gate reaches the route table. The route table matches
 * path and method together and sends unmatched requests to actions.management. DawnMiFiActions
 * supplies all device state and side effects, and DawnMiFiAuth tracks password failures per remote
 * host.
 */
package com.ellerel.app.mifi

import java.net.URI

import org.json.JSONObject

/**
 * Route map for the LAN management API.
 *
 * Fixed management routes are matched here; every other request is handed to
 * [DawnMiFiActions.management].
 */
object DawnMiFiRouter {

    /**
     * Both early refusals and route-table results go through normalize, so callers only receive
     * normalized responses.
     */
    fun dispatch(req: DawnMiFiRequest, actions: DawnMiFiActions): DawnMiFiResponse =
        DawnMiFiErrors.normalize(route(req, actions))

    private fun route(req: DawnMiFiRequest, actions: DawnMiFiActions): DawnMiFiResponse {
        // Checked first, so without router hardware every request gets 403, including web panel
        // requests.
        if (!actions.routerAllowed()) return DawnMiFiResponse.err(403, "router hardware required")

        // Drops the query and trailing slashes, so '/api/v1/status/?x=1' matches '/api/v1/status';
        // a bare '/' trims to empty and is restored to '/'.
        val route = req.path.substringBefore('?').trimEnd('/').ifEmpty { "/" }
        val method = req.method.uppercase()
        // LAN and loopback clients get the web panel before any credential checks.
        if (method == "GET" && DawnMiFiAuth.isLanOrLoopback(req.remoteHost)) {
            // web returns null for paths it does not serve, and the request then continues through
            // the gates below.
            actions.web(route)?.let { return it }
        }

        // Non-GET requests with an Origin must come from a LAN/loopback or mDNS host whose
        // authority matches the Host header; this runs before the token/password checks.
        req.header("origin")?.let { origin ->
            val parsed = runCatching { URI(origin) }.getOrNull()
            val authority = parsed?.rawAuthority
            val sameHost = parsed?.host?.let {
                DawnMiFiAuth.isLanOrLoopback(it) || it.equals("dawnmifi.local", true)
            } == true
            val sameOriginAuthority = authority?.equals(req.header("host"), ignoreCase = true) == true
            // GET requests pass whatever their Origin. An Origin that fails to parse leaves
            // sameHost false, so any non-GET request carrying it is refused.
            if (method != "GET" && (!sameHost || !sameOriginAuthority)) {
                return DawnMiFiResponse.err(403, "cross-origin request forbidden")
            }
        }

        if (DawnMiFiAuth.isLanOrLoopback(req.remoteHost)) {
            // Any response from publicAuth ends routing here, ahead of the body type check and the
            // token and password checks.
            actions.publicAuth(req)?.let { return it }
        }

        // Typed wire boundary: fields of the wrong JSON type get a 400 instead of a server exception.
        if (req.body.isNotBlank()) {
            try {
                // A body that is not a JSON object, such as an array or plain text, throws here
                // and is answered with the 400 below.
                val obj = JSONObject(req.body)
                // The return inside forEach exits route itself, so the first mistyped key decides
                // the message; absent keys and JSON null pass this list.
                listOf(
                    "username", "password", "current_password", "new_password", "ssid", "security",
                    "band", "id", "split_country", "client_ip"
                ).forEach { if (obj.has(it) && !obj.isNull(it) && obj.opt(it) !is String) return DawnMiFiResponse.err(400, "$it must be string") }
                // These keys have no null exemption: a present key must hold a whole number, so
                // 5.5, "5" or null each get 400.
                listOf("scan_interval_s", "wifi_loss_grace_s", "radius_m", "priority").forEach {
                    if (obj.has(it) && obj.opt(it) !is Int && obj.opt(it) !is Long) return DawnMiFiResponse.err(400, "$it must be integer")
                }
                listOf("latitude", "longitude").forEach {
                    if (obj.has(it) && !obj.isNull(it) && obj.opt(it) !is Number) return DawnMiFiResponse.err(400, "$it must be number or null")
                }
                listOf(
                    "auto_reconnect", "boot_autostart", "auto_start", "wifi_auto_connect",
                    "captive_enabled", "smart_split", "share_vpn_hotspot",
                    "vpn_server_blackhole", "gps_enabled", "use_current"
                ).forEach { if (obj.has(it) && obj.opt(it) !is Boolean) return DawnMiFiResponse.err(400, "$it must be boolean") }
                if (obj.has("wifi_power") && obj.opt("wifi_power") !is String) return DawnMiFiResponse.err(400, "wifi_power must be string")
            } catch (_: Exception) {
                return DawnMiFiResponse(400, DawnMiFiErrors.body(400, "bad_request", "Invalid JSON body"))
            }
        }

        // A null result lets the request through; 401 maps to the missing-token message and any
        // other status maps to the LAN-only 403.
        DawnMiFiAuth.denyStatus(req.remoteHost, req.header("x-dawnmifi-token"), actions.configuredToken())?.let {
            return if (it == 401) {
                DawnMiFiResponse(401, DawnMiFiErrors.body(401, "unauthorized", "Missing or invalid X-DawnMiFi-Token"))
            } else {
                DawnMiFiResponse(403, DawnMiFiErrors.body(403, "forbidden", "Management API is only reachable from the LAN"))
            }
        }

        // The lockout is checked before the password, so a locked host gets 429 even when it sends
        // the right password.
        if (DawnMiFiAuth.passwordLocked(req.remoteHost)) {
            return DawnMiFiResponse.err(429, "too_many_attempts")
        }
        // Each failure is recorded against the remote host, which feeds passwordLocked on later
        // requests; success is recorded only after a valid password.
        if (!actions.managementPasswordValid(req.header("x-dawnmifi-password"))) {
            DawnMiFiAuth.notePasswordFailure(req.remoteHost)
            return DawnMiFiResponse.err(401, "invalid_management_password")
        }
        DawnMiFiAuth.notePasswordSuccess(req.remoteHost)

        // Each branch needs both path and method to match. A known path with another method, such
        // as GET /api/v1/vpn/reconnect, falls to else and goes to management.
        return when {
            route == "/api/v1/health" && method == "GET" ->
                DawnMiFiResponse.ok("{\"ok\":true,\"service\":\"dawnmifi\",\"port\":18080}")
            route == "/api/v1/capabilities" && method == "GET" -> DawnMiFiResponse.ok(actions.capabilitiesJson())
            route == "/api/v1/status" && method == "GET" -> DawnMiFiResponse.ok(actions.statusJson())
            route == "/api/v1/vpn/reconnect" && method == "POST" -> actions.reconnect().let(::pair)
            // The username is trimmed but the password is kept as sent; a missing key reads as an
            // empty string and yields the 400.
            route == "/api/v1/account/login" && method == "POST" -> {
                val obj = parseBody(req.body)
                val username = obj.optString("username").trim()
                val password = obj.optString("password")
                if (username.isNotEmpty() && password.isNotEmpty()) pair(actions.login(username, password))
                else DawnMiFiResponse.err(400, "username and password required")
            }
            route == "/api/v1/account/logout" && method == "POST" -> actions.logout().let(::pair)
            route == "/api/v1/settings" && method == "GET" -> DawnMiFiResponse.ok(actions.settingsGet())
            route == "/api/v1/settings" && method == "POST" -> actions.management(req)
            route == "/api/v1/hotspot" && method == "GET" -> DawnMiFiResponse.ok(actions.hotspotGet())
            route == "/api/v1/hotspot/config" && method == "POST" -> {
                val obj = parseBody(req.body)
                val ssid = obj.optString("ssid").trim()
                val password = obj.optString("password")
                // band stays null when the key is missing or JSON null. validate returns a message
                // only for invalid input, and that message becomes the 400 text.
                val band = if (obj.has("band") && !obj.isNull("band")) obj.optString("band") else null
                val invalid = DawnMiFiSoftAp.validate(ssid, password, band)
                if (invalid != null) DawnMiFiResponse.err(400, invalid)
                else actions.hotspotConfig(ssid, password, band).let(::pair)
            }
            route == "/api/v1/wifi/status" && method == "GET" -> DawnMiFiResponse.ok(actions.wifiStatus())
            route == "/api/v1/wifi/scan" && method == "GET" -> DawnMiFiResponse.ok(actions.wifiScan())
            route == "/api/v1/wifi/connect" && method == "POST" -> {
                val obj = parseBody(req.body)
                val ssid = obj.optString("ssid").trim()
                if (ssid.isEmpty()) DawnMiFiResponse.err(400, "ssid required")
                else {
                    val password = if (obj.has("password") && !obj.isNull("password")) obj.optString("password") else null
                    val security = if (obj.has("security") && !obj.isNull("security")) obj.optString("security") else null
                    val invalid = DawnMiFiWifi.validate(ssid, password, security)
                    if (invalid != null) DawnMiFiResponse.err(400, invalid)
                    else actions.wifiConnect(ssid, password, security).let(::pair)
                }
            }
            route == "/api/v1/wifi/disconnect" && method == "POST" -> actions.wifiDisconnect().let(::pair)
            route == "/api/v1/wifi/forget" && method == "POST" -> {
                val ssid = parseBody(req.body).optString("ssid").trim()
                if (ssid.isEmpty()) DawnMiFiResponse.err(400, "ssid required")
                else actions.wifiForget(ssid).let(::pair)
            }
            // Any other route goes to the management handler.
            else -> actions.management(req)
        }
    }

    private fun pair(p: Pair<Int, String>) = DawnMiFiResponse(p.first, p.second)

    private fun optBool(o: JSONObject, key: String): Boolean? =
        if (o.has(key) && !o.isNull(key)) o.optBoolean(key) else null

    /**
     * A blank body becomes an empty object, so required fields read as empty strings and the
     * routes answer with their 'required' errors.
     */
    private fun parseBody(body: String): JSONObject = if (body.isBlank()) JSONObject() else
        try { JSONObject(body) } catch (_: Exception) { JSONObject() }
}
