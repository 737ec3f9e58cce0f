/*
 * Wraps the portal's JSON endpoints as suspend functions. Each one builds a path and body and
 * passes them to one private request helper. That helper runs on the IO dispatcher, adds headers
 * and the bearer token, and turns HTTP failures and error payloads into CloudException. The base
 * URL and token are read from the providers on each call, so a changed setting or new token
 * applies to the next request without rebuilding the client. The split IP list uses a separate raw
 * helper because its body may be plain text. The client-config call bypasses both helpers so
 * ClientConfigFetch can drive token refresh.
 */
package com.ellerel.app.cloud

import android.util.Log
import com.ellerel.app.split.SplitEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Thin HTTP client for the ElleRel cloud portal. All authenticated calls send
 * `Authorization: Bearer <token>` taken from [tokenProvider]; the node list is
 * fetched from [nodesBaseUrlProvider].
 */
class CloudApi(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String,
    private val nodesBaseUrlProvider: () -> String = { "https://api.vendor.example" },
) {

    // Sent without a bearer token; postAuth throws unless the reply carries both a non-blank token
    // and a user object.
    suspend fun login(username: String, password: String): AuthResult =
        postAuth(
            "/api/auth/login",
            JSONObject().put("username", username).put("password", password),
        )

    // The language is clamped by LegalPortal.clampLang before it goes out under the "Lang" key.
    // The reply is validated by postAuth exactly as for login.
    suspend fun register(username: String, password: String, email: String, lang: String): AuthResult =
        postAuth(
            "/api/auth/register",
            JSONObject()
                .put("username", username)
                .put("password", password)
                .put("email", email)
                .put("Lang", LegalPortal.clampLang(lang))
                .put("turnstile_token", ""),
        )

    suspend fun verifyEmail(code: String): CloudUser {
        val json = request("POST", "/api/auth/verify-email", JSONObject().put("code", code), auth = true)
        // A reply without a user object throws instead of returning a partial user.
        val user = json.optJSONObject("user") ?: throw CloudException("err.verify_no_user")
        return CloudUser.fromJson(user)
    }

    suspend fun resendVerification(lang: String): String {
        val json = request(
            "POST",
            "/api/auth/resend-verification",
            JSONObject().put("Lang", LegalPortal.clampLang(lang)).put("turnstile_token", ""),
            auth = true,
        )
        // Returns the address the server reports, or an empty string when the field is absent.
        return json.optString("email", "")
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        // Success returns nothing; any non-2xx status or error payload surfaces as CloudException
        // from request.
        request(
            "POST",
            "/api/auth/password",
            JSONObject().put("old_password", oldPassword).put("new_password", newPassword),
            auth = true,
        )
    }

    suspend fun deleteAccount(
        username: String,
        password: String,
        reason: String? = null,
    ) {
        // Only the username is trimmed; the password is sent unchanged.
        val json = JSONObject()
            .put("username", username.trim())
            .put("password", password)
        // The reason field is omitted entirely when null or blank, and trimmed otherwise.
        if (!reason.isNullOrBlank()) {
            json.put("reason", reason.trim())
        }
        request("POST", "/api/user/delete-account", json, auth = true)
    }

    /** GET /api/me — validates the token and returns the user + usage snapshot. */
    suspend fun me(): CloudUser {
        val json = request("GET", "/api/me", body = null, auth = true)
        val user = json.optJSONObject("user") ?: throw CloudException("err.me_no_user")
        // The usage object is optional and is passed as null when the reply lacks it.
        return CloudUser.fromJson(user, json.optJSONObject("usage"))
    }

    /** GET /api/notifications — one page of notices. */
    suspend fun notifications(
        lang: String,
        limit: Int = 30,
        beforeId: Long? = null,
        since: Long? = null,
        sinceId: Long? = null,
    ): NotificationsPage {
        // Paging and since filters are optional; NotificationsQuery turns them into the query
        // string appended after "?".
        val q = NotificationsQuery.build(lang, limit, beforeId, since, sinceId)
        return NotificationJson.parsePage(request("GET", "/api/notifications?$q", body = null, auth = true))
    }

    suspend fun notificationsUnreadCount(): UnreadCount =
        NotificationJson.parseUnread(
            request("GET", "/api/notifications/unread-count", body = null, auth = true),
        )

    /** Accepts any 2xx reply, including an empty body. */
    suspend fun markNotificationRead(id: Long) {
        // request maps an empty body to an empty JSONObject, so a 2xx reply with no content
        // completes normally.
        request("POST", "/api/notifications/$id/read", body = null, auth = true)
    }

    suspend fun markAllNotificationsRead(): MarkAllNotifications =
        NotificationJson.parseMarkAll(
            request("POST", "/api/notifications/read-all", body = null, auth = true),
        )

    /** Public privacy policy (server-authored); `?lang=` selects the document language. */
    suspend fun privacy(lang: String): PrivacyDoc = fetchLegal(LegalKind.Privacy, lang)

    /** Public Terms of Service (server-authored). */
    suspend fun terms(lang: String): PrivacyDoc = fetchLegal(LegalKind.Terms, lang)

    private suspend fun fetchLegal(kind: LegalKind, lang: String): PrivacyDoc {
        // The same clamped code feeds both the query parameter and the Accept-Language header, so
        // the two always agree.
        val code = LegalPortal.clampLang(lang)
        val path = "/api/public/${kind.apiSlug}?lang=${LegalPortal.encodeLang(code)}"
        // `Accept-Language` mirrors `?lang=`. Unauthenticated.
        val json = request("GET", path, body = null, auth = false, acceptLanguage = code)
        return LegalPortal.parseDoc(json)
    }

    /**
     * GET /api/nodes — `{ nodes, message, reason, error }`. A missing `nodes`
     * array is fatal unless the portal supplied an explanatory error; nodes
     * with a blank id are dropped.
     */
    suspend fun nodesDetailed(): NodesResult {
        val json = request("GET", "/api/nodes", body = null, auth = true, baseUrl = nodesBaseUrlProvider())
        val error = json.optString("error", "")
        // If `nodes` is missing but `error` is non-blank, an empty list is used, so the caller
        // gets the error inside NodesResult instead of an exception. This branch is reached
        // because request lets through a reply with an error and no ok:false flag; a reply with
        // `{"error":"x","ok":false}` and no nodes is thrown earlier.
        val arr = json.optJSONArray("nodes") ?: if (error.isNotBlank()) JSONArray() else throw CloudException("err.nodes_unavailable")
        val nodes = buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped silently.
                val obj = arr.optJSONObject(i) ?: continue
                val node = CloudNode.fromJson(obj)
                if (node.id.isNotBlank()) add(node)
            }
        }
        return NodesResult(nodes, json.optString("message", ""), json.optString("reason", ""), error)
    }

    /** GET /api/fingerprint/me. */
    suspend fun fingerprintMe(): FingerprintResult {
        val json = request("GET", "/api/fingerprint/me", body = null, auth = true)
        // A reply without a fingerprint object yields the default FingerprintResult.
        val fp = json.optJSONObject("fingerprint")
            ?: return FingerprintResult()
        val ch = fp.optString("ch_hello_b64", "").trim()
        // Either flag marks the result usable, but usable is reported only when the trimmed hello
        // string is non-empty. For example, vpn_ready true with a blank ch_hello_b64 gives false.
        val usable = fp.optBoolean("vpn_usable", false) || json.optBoolean("vpn_ready", false)
        return FingerprintResult(ch, usable && ch.isNotEmpty())
    }

    /**
     * Split-routing profile for [country]; throws when the portal reports an
     * error without a profile.
     */
    suspend fun splitProfile(country: String, version: Int = 0): JSONObject {
        val path = SplitEndpoints.profile(country, version)
        val json = request("GET", path, body = null, auth = false)
        // An `unchanged` reply is returned as-is. Otherwise an error is fatal only when no profile
        // accompanies it; an error plus a profile is returned whole.
        if (!json.optBoolean("unchanged", false)) {
            val err = json.optString("error", "")
            if (err.isNotBlank() && json.optJSONObject("profile") == null) {
                throw CloudException(err)
            }
        }
        return json
    }

    /**
     * Split IP list for [country]; an `unchanged` JSON reply yields an empty
     * body and the known sha.
     */
    suspend fun splitIp(country: String, versionSha: String?): SplitIpFetch {
        val path = SplitEndpoints.ip(country, versionSha)
        // requestRaw sends no Authorization header, so this fetch is unauthenticated.
        val resp = requestRaw("GET", path, accept = "text/plain, application/json;q=0.8")
        val text = resp.text.trim()
        // JSON is detected by a leading brace after trimming; any other body is treated as a text
        // list.
        if (text.startsWith("{")) {
            val obj = try {
                JSONObject(text)
            } catch (_: Exception) {
                throw CloudException("err.split_ip_bad")
            }
            if (obj.optBoolean("unchanged", false)) {
                // The sha comes from the response digest when present, falls back to the trimmed
                // versionSha, and is empty if both are missing.
                return SplitIpFetch(
                    "",
                    resp.sha256.ifBlank { versionSha?.trim() ?: "" },
                    true,
                )
            }
            // Any JSON reply that is not `unchanged` is an error, defaulting to
            // err.split_ip_unavailable when no error field exists.
            val err = obj.optString("error", "err.split_ip_unavailable")
            throw CloudException(err)
        }
        // Looks like a text body only when there is at least one subnet line.
        val looksText = text.lineSequence().any { line ->
            val t = line.trim()
            t.isNotEmpty() && !t.startsWith("#") && t.contains("/")
        }
        if (!looksText) {
            throw CloudException("err.split_ip_bad")
        }
        // The untrimmed body is returned, not the trimmed copy used for checking.
        return SplitIpFetch(resp.text, resp.sha256, false)
    }

    /** Split IP ranges JSON for [country]. */
    suspend fun splitIpRanges(country: String, version: Long): JSONObject =
        request("GET", SplitEndpoints.ipRanges(country, version), body = null, auth = false)

    /**
     * GET /api/client-config with bearer auth; token handling and refresh are
     * delegated to [ClientConfigFetch].
     */
    suspend fun clientConfig(
        refreshToken: suspend () -> Boolean,
        baseUrl: String = baseUrlProvider(),
    ): JSONObject? = withContext(Dispatchers.IO) {
        // Unlike request, no exception mapping happens here. The lambda only performs one GET with
        // the supplied token and returns the status code and body text as a pair for
        // ClientConfigFetch to interpret.
        val url = URL(PortalConfig.sanitize(baseUrl) + "/api/client-config")
        ClientConfigFetch.fetch(tokenProvider, refreshToken) { token ->
            val reply = PortalHttp.exchange(
                url = url,
                method = "GET",
                body = null,
                headers = mapOf(
                    "Accept" to "application/json",
                    "Authorization" to "Bearer $token",
                ),
                timeoutSeconds = 8,
            )
            reply.code to reply.text
        }
    }

    /** Shared login/register handling: extract token + user. */
    private suspend fun postAuth(path: String, body: JSONObject): AuthResult {
        val json = request("POST", path, body, auth = false)
        val token = json.optString("token", "")
        // The token is checked before the user, so a reply missing both reports
        // err.login_no_token.
        if (token.isBlank()) throw CloudException("err.login_no_token")
        val userObj = json.optJSONObject("user") ?: throw CloudException("err.login_no_user")
        val user = CloudUser.fromJson(userObj)
        // Any of three signals marks the account unverified: the reply flag,
        // needsEmailVerification exactly true, or emailVerified exactly false with a non-blank
        // email. A null emailVerified does not count.
        val unverified = json.optBoolean("needs_email_verification", false) ||
            user.needsEmailVerification == true ||
            (user.emailVerified == false && user.email.isNullOrBlank().not())
        return AuthResult(token, user, unverified)
    }

    /** One JSON HTTP exchange, run off the main thread. Throws [CloudException]. */
    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        auth: Boolean,
        acceptLanguage: String? = null,
        baseUrl: String = baseUrlProvider(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // The base URL is passed through PortalConfig.sanitize before the path is appended.
        val url = URL(PortalConfig.sanitize(baseUrl) + path)
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json; charset=utf-8",
        )
        // A null or blank language leaves the header out.
        if (acceptLanguage != null && acceptLanguage.isNotBlank()) {
            headers["Accept-Language"] = acceptLanguage
        }
        if (auth) {
            val token = tokenProvider()
            // A blank token fails before any network I/O with err.session_expired.
            if (token.isBlank()) throw CloudException("err.session_expired")
            headers["Authorization"] = "Bearer $token"
        }
        try {
            val reply = PortalHttp.exchange(url, method, body?.toString(), headers, timeoutSeconds = 20)
            val code = reply.code
            val text = reply.text
            // A blank or non-JSON body becomes an empty object so the status checks below still
            // run.
            val json = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (code == 401 || code == 403) {
                // Surface the server's reason, but never return an unauthenticated
                // payload to the caller.
                var msg = json.optString("error", json.optString("message", ""))
                if (msg.isBlank()) {
                    // For example, a 403 whose body contains email_not_verified but no error or
                    // message field gives err.email_unverified. An empty 401 gives
                    // err.session_expired.
                    msg = if (code == 403 && text.contains("email_not_verified")) "err.email_unverified" else "err.session_expired"
                }
                throw CloudException(msg, code, json.optString("code", ""))
            }
            if (code !in 200..299) {
                // For example, a 500 with an empty body throws with the message "HTTP 500".
                val msg = json.optString("error", json.optString("message", "")).ifBlank { "HTTP $code" }
                throw CloudException(msg, code, json.optString("code", ""))
            }
            // A 2xx reply carrying an error is thrown only when ok is explicitly false and neither
            // token nor nodes is present. `{"error":"x","ok":false}` throws, while `{"error":"x"}`
            // is returned to the caller.
            if (json.optString("error", "").isNotBlank() &&
                !json.optBoolean("ok", true) &&
                !json.has("token") &&
                !json.has("nodes")
            ) {
                throw CloudException(json.optString("error"), code)
            }
            json
        } catch (e: CloudException) {
            // Rethrown as-is so exceptions built above are not rewrapped by the generic handler
            // below.
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "request $method $path: ${t.message}")
            // Any other failure, such as I/O or a malformed URL, is logged and converted; the
            // message falls back to err.network when the throwable has none.
            throw CloudException(t.message ?: "err.network")
        }
    }

    // Pairs the raw body text with the digest that PortalHttp reports for the reply.
    private data class RawBody(val text: String, val sha256: String)

    private suspend fun requestRaw(method: String, path: String, accept: String): RawBody =
        withContext(Dispatchers.IO) {
            /**
             * No token is read here; the request carries only Accept and User-Agent headers and
             * uses a 45-second timeout.
             */
            val url = URL(PortalConfig.sanitize(baseUrlProvider()) + path)
            try {
                val reply = PortalHttp.exchange(
                    url = url,
                    method = method,
                    body = null,
                    headers = mapOf(
                        "Accept" to accept,
                        "User-Agent" to "ElleRel-Android/1.1.89",
                    ),
                    timeoutSeconds = 45,
                )
                val code = reply.code
                val text = reply.text
                if (code !in 200..299) {
                    // The body is parsed as JSON only on failure, to pull out an error or message
                    // field.
                    val json = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                    val msg = json.optString("error", json.optString("message", "")).ifBlank { "HTTP $code" }
                    throw CloudException(msg, code)
                }
                RawBody(text, reply.sha)
            } catch (e: CloudException) {
                throw e
            } catch (t: Throwable) {
                Log.w(TAG, "requestRaw $method $path: ${t.message}")
                throw CloudException(t.message ?: "err.network")
            }
        }

    // TAG labels the warnings logged when request or requestRaw catches a non-CloudException
    // failure.
    companion object {
        private const val TAG = "CloudApi"

        private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
