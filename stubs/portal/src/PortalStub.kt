// Stand-in for the ElleRel cloud portal (stubs/, not app code): a small working HTTP server on a loopback port, written
// from the app's callers (cloud/CloudApi.kt). It keeps its own accounts, tokens, verification codes and notifications in
// memory, reads nodes, legal texts, client-config, fingerprint and split tables from stubs/portal/data (test class path,
// under portal/), and opens one loopback TCP listener per node so that node probes reach it.
// Start alone: see README.md ("Stand-ins"). Tests: PortalStub().start() -> base URL, stop().
package com.ellerel.stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

/**
 * Serves JSON replies from in-memory state that start() seeds: accounts from accounts.json come
 * already verified, while register() adds unverified ones with a fresh six-digit code and a bearer
 * token. handle() decodes the query and reads the body as a JSON object, where text that does not
 * parse counts as empty. Holding the instance lock, it resolves the Bearer token to an account and
 * routes by method and path: login, register and GET /api/public/ need no token, and any other
 * route gives 401 without one. nodes() pairs the i-th entry of nodes.json with the i-th loopback
 * listener and reports that listener's port.
 */
class PortalStub {
    private class Notice(val id: Long, val createdAt: Long, val type: String, val title: JSONObject, val body: JSONObject, val link: String) {
        var read = false
    }

    private class Account(val id: Int, val username: String, val email: String, var password: String) {
        var verified = false
        var code = ""
        var group: String? = null
        var subExpiresAt: Long? = null
        var quotaBytes: Long? = null
        var usedBytes = 0L
        val notices = ArrayList<Notice>()
    }

    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val random = SecureRandom()
    private val nodeListeners = ArrayList<ServerSocket>()
    private var server: HttpServer? = null
    private var nextNotice = 1L
    private var nextAccount = 1

    /** Base64 SHA-256 of the SPKI of a key made at start: the pin every node reports. */
    private val pin: String = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(KeyPairGenerator.getInstance("EC").genKeyPair().public.encoded),
    )

    /** Starts on 127.0.0.1:[port] (0 = a free port) and returns http://127.0.0.1:PORT. */
    fun start(port: Int = 0): String {
        for (seed in JSONArray(data("accounts.json")).objects()) {
            val a = create(seed.getString("username"), seed.getString("email"), seed.getString("password"))
            a.verified = true
            a.group = seed.optString("group").ifBlank { null }
            if (seed.has("sub_expires_at")) a.subExpiresAt = seed.getLong("sub_expires_at")
            if (seed.has("quota_bytes")) a.quotaBytes = seed.getLong("quota_bytes")
            a.usedBytes = seed.optLong("used_total_bytes")
        }
        repeat(JSONArray(data("nodes.json")).length()) { nodeListeners.add(listener()) }
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        srv.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        srv.start()
        server = srv
        return "http://127.0.0.1:${srv.address.port}".also { log("listening on $it") }
    }

    fun stop() {
        server?.stop(0)
        server = null
        nodeListeners.forEach { it.close() }
        nodeListeners.clear()
    }

    /** The verification code last issued to [username] (also printed to the log). */
    @Synchronized fun lastCode(username: String): String? = accounts[username]?.code

    /** Posts a notice to [username]'s inbox (the same text in every language); returns its id. */
    @Synchronized fun notify(username: String, title: String, body: String, type: String = "info", link: String = ""): Long {
        val a = accounts[username] ?: error("no account $username")
        val n = Notice(nextNotice++, Instant.now().epochSecond, type, JSONObject().put("en", title), JSONObject().put("en", body), link)
        a.notices.add(n)
        return n.id
    }

    private fun create(username: String, email: String, password: String): Account {
        val a = Account(nextAccount++, username, email, password)
        accounts[username] = a
        for (n in JSONArray(data("notifications.json")).objects()) {
            a.notices.add(Notice(nextNotice++, Instant.now().epochSecond, n.getString("type"), n.getJSONObject("title"),
                n.getJSONObject("body"), n.optString("link")))
        }
        return a
    }

    private fun issueCode(a: Account) {
        val old = a.code
        while (a.code == old) a.code = "%06d".format(random.nextInt(1_000_000))
        log("verification code for ${a.username} <${a.email}>: ${a.code}")
    }

    private fun issueToken(a: Account): String {
        val t = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[t] = a.username
        return t
    }

    private class Reply(val code: Int, val body: String, val type: String = "application/json; charset=utf-8")

    private fun json(code: Int, o: JSONObject) = Reply(code, o.toString())
    private fun err(code: Int, msg: String) = json(code, JSONObject().put("error", msg))
    private val unauthorized = Reply(401, JSONObject().put("code", "unauthorized").toString())

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        val reply = synchronized(this) {
            val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { accounts[it] }
            val lang = lang(q["lang"] ?: ex.requestHeaders.getFirst("Accept-Language"))
            val route = "${ex.requestMethod} $path"
            when {
                route == "POST /api/auth/login" -> login(body)
                route == "POST /api/auth/register" -> register(body)
                route.startsWith("GET /api/public/") -> public(path.removePrefix("/api/public/"), q, lang)
                me == null -> unauthorized
                else -> account(route, me, body, q, lang)
            }
        }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun login(body: JSONObject): Reply {
        val a = accounts[body.optString("username").trim()]
        if (a == null || a.password != body.optString("password")) return err(401, "invalid credentials")
        return authReply(a)
    }

    private fun register(body: JSONObject): Reply {
        val username = body.optString("username").trim()
        val email = body.optString("email").trim()
        val password = body.optString("password")
        when {
            username.isEmpty() -> return err(400, "username required")
            accounts.containsKey(username) -> return err(409, "username taken")
            !email.contains('@') -> return err(400, "invalid email")
            password.length < 6 -> return err(400, "password too short")
        }
        val a = create(username, email, password)
        issueCode(a)
        return authReply(a)
    }

    private fun authReply(a: Account) = json(200, JSONObject().put("token", issueToken(a)).put("user", user(a))
        .put("needs_email_verification", !a.verified))

    private fun user(a: Account): JSONObject {
        val active = a.group != null && (a.subExpiresAt ?: Long.MAX_VALUE) > Instant.now().epochSecond
        return JSONObject().put("id", a.id).put("username", a.username).put("email", a.email)
            .put("email_verified", a.verified).put("needs_email_verification", !a.verified)
            .put("vpn_ok", active).put("group_name", a.group ?: JSONObject.NULL)
            .put("sub_status", if (a.group == null) "none" else if (active) "active" else "expired")
            .put("sub_expires_at", a.subExpiresAt ?: JSONObject.NULL)
    }

    private fun account(route: String, a: Account, body: JSONObject, q: Map<String, String>, lang: String): Reply {
        val read = Regex("POST /api/notifications/(\\d+)/read").matchEntire(route)
        return when (route) {
            "GET /api/me" -> json(200, JSONObject().put("user", user(a)).put("usage", JSONObject()
                .put("quota_bytes", a.quotaBytes ?: JSONObject.NULL).put("used_total_bytes", a.usedBytes)))
            "POST /api/auth/verify-email" -> {
                if (a.code.isEmpty() || body.optString("code").trim() != a.code) return err(400, "invalid code")
                a.verified = true
                a.code = ""
                json(200, JSONObject().put("user", user(a)))
            }
            "POST /api/auth/resend-verification" -> {
                if (a.verified) return err(400, "email already verified")
                issueCode(a)
                json(200, JSONObject().put("email", a.email))
            }
            "POST /api/auth/password" -> when {
                body.optString("old_password") != a.password -> err(400, "invalid credentials")
                body.optString("new_password").length < 6 -> err(400, "password too short")
                else -> { a.password = body.getString("new_password"); json(200, JSONObject()) }
            }
            "POST /api/user/delete-account" -> {
                val name = body.optString("username").trim()
                when {
                    name.isEmpty() -> err(400, "username required")
                    name != a.username -> err(403, "username does not match session")
                    accounts[name] !== a -> err(404, "user not found")
                    body.optString("password") != a.password -> err(401, "invalid credentials")
                    else -> {
                        accounts.remove(name)
                        tokens.values.removeAll { it == name }
                        json(200, JSONObject())
                    }
                }
            }
            "GET /api/nodes" -> nodes(a)
            "GET /api/fingerprint/me" -> json(200, JSONObject(data("fingerprint.json")))
            "GET /api/client-config" -> json(200, JSONObject(data("client-config.json")))
            "GET /api/notifications" -> notifications(a, q, lang)
            "GET /api/notifications/unread-count" -> json(200, JSONObject().put("unread_count", a.notices.count { !it.read })
                .put("poll_after_secs", POLL_SECS))
            "POST /api/notifications/read-all" -> {
                val unread = a.notices.filter { !it.read }
                unread.forEach { it.read = true }
                json(200, JSONObject().put("marked", unread.size).put("unread_count", 0))
            }
            else -> {
                if (read == null) return err(404, "not found")
                val n = a.notices.firstOrNull { it.id == read.groupValues[1].toLong() }
                    ?: return json(404, JSONObject().put("error", "notification not found").put("code", "notification_not_found"))
                n.read = true
                json(200, JSONObject())
            }
        }
    }

    private fun nodes(a: Account): Reply {
        if (!a.verified) return Reply(403, JSONObject().put("code", "email_not_verified").toString())
        val out = JSONObject().put("nodes", JSONArray())
        val group = a.group ?: return json(200, out.put("reason", "no_group"))
        if ((a.subExpiresAt ?: Long.MAX_VALUE) <= Instant.now().epochSecond) return json(200, out.put("reason", "no_subscription"))
        JSONArray(data("nodes.json")).objects().forEachIndexed { i, n ->
            val groups = n.remove("groups") as JSONArray
            if ((0 until groups.length()).none { groups.getString(it) == group }) return@forEachIndexed
            val sock = nodeListeners[i]
            out.getJSONArray("nodes").put(n.put("port", sock.localPort).put("pin", pin).put("online", !sock.isClosed))
        }
        return json(200, out)
    }

    /** A loopback listener that accepts and closes connections: the port a node reports, so TCP probes reach it. */
    private fun listener(): ServerSocket {
        val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        Thread({ runCatching { while (true) s.accept().close() } }, "portal-node-${s.localPort}").apply { isDaemon = true }.start()
        return s
    }

    private fun notifications(a: Account, q: Map<String, String>, lang: String): Reply {
        val limit = (q["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val before = q["before_id"]?.toLongOrNull()
        val since = q["since"]?.toLongOrNull()
        val sinceId = q["since_id"]?.toLongOrNull() ?: 0L
        val matching = a.notices.sortedByDescending { it.id }.filter { n ->
            (before == null || n.id < before) &&
                (since == null || n.createdAt > since || (n.createdAt == since && n.id > sinceId))
        }
        val page = matching.take(limit)
        val more = matching.size > page.size
        val items = JSONArray()
        for (n in page) {
            items.put(JSONObject().put("id", n.id).put("created_at", n.createdAt)
                .put("created_at_rfc3339", Instant.ofEpochSecond(n.createdAt).toString()).put("type", n.type)
                .put("title", n.title.optString(lang, n.title.optString("en"))).put("body", n.body.optString(lang, n.body.optString("en")))
                .put("lang", lang).put("dir", dir(lang)).put("link", n.link).put("read", n.read)
                .put("expires_at", 0).put("expires_at_rfc3339", JSONObject.NULL))
        }
        return json(200, JSONObject().put("lang", lang).put("dir", dir(lang)).put("unread_count", a.notices.count { !it.read })
            .put("poll_after_secs", POLL_SECS).put("has_more", more)
            .put("next_before_id", if (more) page.last().id else JSONObject.NULL).put("notifications", items))
    }

    private fun public(name: String, q: Map<String, String>, lang: String): Reply {
        val cc = q["country"].orEmpty().filter { it.isLetter() }.uppercase()
        return when (name) {
            "privacy", "terms" -> {
                val doc = JSONObject(data("legal.json")).getJSONObject(name)
                val text = doc.getJSONObject(lang)
                json(200, JSONObject().put("version", doc.getString("version")).put("title", text.getString("title"))
                    .put("summary", text.getString("summary")).put("body", text.getString("body")).put("lang", lang))
            }
            "split-profile" -> {
                val file = dataOrNull("split/$cc.json") ?: return err(404, "no split profile for $cc")
                val profile = JSONObject(file)
                val version = profile.getJSONObject("profile").getInt("version")
                if (q["version"]?.toIntOrNull() == version) {
                    json(200, JSONObject().put("unchanged", true).put("version", version)
                        .put("probe_targets", profile.getJSONArray("probe_targets")))
                } else {
                    json(200, profile)
                }
            }
            "split-ip" -> {
                val table = dataOrNull("split/$cc.txt") ?: return err(404, "err.split_ip_unavailable")
                val sha = MessageDigest.getInstance("SHA-256").digest(table.toByteArray()).joinToString("") { "%02x".format(it) }
                if (q["version"].equals(sha, ignoreCase = true)) json(200, JSONObject().put("unchanged", true))
                else Reply(200, table, "text/plain; charset=utf-8")
            }
            else -> err(404, "not found")
        }
    }

    companion object {
        private const val POLL_SECS = 300

        private fun lang(raw: String?): String = when (raw?.trim()?.lowercase()?.take(2)) {
            "ru" -> "ru"
            "ar" -> "ar"
            else -> "en"
        }

        private fun dir(lang: String) = if (lang == "ar") "rtl" else "ltr"

        private fun dataOrNull(name: String): String? = PortalStub::class.java.getResourceAsStream("/portal/$name")
            ?.use { it.readBytes().toString(Charsets.UTF_8) }

        private fun data(name: String): String = dataOrNull(name) ?: error("missing stubs/portal/data/$name")

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        private fun log(msg: String) = System.err.println("[portal-stub] $msg")

        /** Runs the portal alone: args[0] = port (default 0, a free port). Stops on Ctrl-C. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = PortalStub()
            println(stub.start(args.firstOrNull()?.toInt() ?: 0))
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            Thread.currentThread().join()
        }
    }
}
