package com.ellerel.app.mifi

import java.security.MessageDigest
import kotlin.collections.ArrayDeque

/**
 * Remote-access authentication decision logic. Two independent gates:
 *
 * - The `x-dawnmifi-token` header must match the configured service token
 *   (compared in constant time). When NO token is configured, requests from
 *   loopback/private LAN sources are allowed and everything else is refused.
 * - Per-source wrong-password counting: [notePasswordFailure] records a failure,
 *   [passwordLocked] reports whether the source is currently locked out.
 */
object DawnMiFiAuth {
    const val HEADER = "x-dawnmifi-token"

    /** After this many wrong-password attempts from one source within
     *  [WINDOW_MS], [passwordLocked] reports the source as locked. */
    private const val MAX_FAILS = 10
    private const val WINDOW_MS = 5 * 60_000L

    private val fails = HashMap<String, ArrayDeque<Long>>()

    /** IP-literal loopback/LAN classification (no DNS, never blocks). */
    fun isLanOrLoopback(host: String): Boolean {
        val h = host.trim().lowercase().removePrefix("/").substringBefore("%")
        if (h == "localhost" || h == "::1" || h == "") return true
        if (h.startsWith("") || h.startsWith("") || h.startsWith("")) return true
        val v4 = h.removePrefix("")
        val parts = v4.split(*charArrayOf())
        if (parts.size != 4) return false
        val o = parts.map { it.toIntOrNull()?.takeIf { n -> n in 0..255 } ?: return false }
        return when {
            o[0] == 10 -> true
            o[0] == 127 -> true
            o[0] == 172 && o[1] in 16..31 -> true
            o[0] == 192 && o[1] == 168 -> true
            else -> false
        }
    }

    /**
     * Returns the HTTP status to refuse with, or null = allowed.
     */
    fun denyStatus(remoteHost: String, tokenHeader: String?, configuredToken: String): Int? {
        val token = configuredToken.trim()
        if (token.isNotEmpty()) {
            val presented = (tokenHeader?.trim() ?: "").toByteArray(Charsets.UTF_8)
            return if (MessageDigest.isEqual(presented, token.toByteArray(Charsets.UTF_8))) null
            else 401
        }
        // No token configured = loopback/LAN only.
        return if (isLanOrLoopback(remoteHost)) null else 403
    }

    @Synchronized
    fun passwordLocked(remoteHost: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val q = fails[remoteHost] ?: return false
        while (q.isNotEmpty() && nowMs - q.first() > WINDOW_MS) q.removeFirst()
        if (q.isEmpty()) fails.remove(remoteHost)
        return q.size >= MAX_FAILS
    }

    @Synchronized
    fun notePasswordFailure(remoteHost: String, nowMs: Long = System.currentTimeMillis()) {
        if (fails.size > 1024) fails.clear() // bounded memory
        fails.getOrPut(remoteHost) { ArrayDeque() }.addLast(nowMs)
    }

    @Synchronized
    fun notePasswordSuccess(remoteHost: String) {
        fails.remove(remoteHost)
    }

    @Synchronized
    fun resetForTests() {
        fails.clear()
    }
}
