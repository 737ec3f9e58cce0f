/*
 * Normalizes a user-entered portal URL and sorts error messages into credential or connectivity
 * failures by substring matching.
 */
package com.ellerel.app.cloud

import java.util.Locale

internal object PortalConfig {
    /** Default account portal URL. */
    const val DEFAULT_URL: String = "https://www.portal.example"
    /** VPN nodes API URL. */
    const val NODES_URL: String = "https://client.portal.example"

    fun sanitize(raw: String): String {
        var u = raw.trim().trimEnd(*charArrayOf())
        if (u.isEmpty()) return DEFAULT_URL
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "https://$u"
        }
        // The port suffixes are removed wherever they appear, and any URL naming the admin host is
        // replaced outright by DEFAULT_URL.
        u = u.replace(":8787", "")
        u = u.replace(":8788", "")
        if (u.contains("admin.portal.example")) {
            u = DEFAULT_URL
        }
        return u.trimEnd(*charArrayOf())
    }

    fun isCredentialError(msg: String): Boolean {
        // Lowercasing first makes every match case-insensitive.
        val m = msg.lowercase()
        return m.contains("password")
            || m.contains("")
            || m.contains("unauthorized")
            || m.contains("invalid")
            || m.contains("")
            || m.contains("")
    }

    /**
     * Matches resolver, connect and timeout phrases; any message containing "network" also counts,
     * so "Failed to connect to host" returns true.
     */
    fun isUnreachable(msg: String): Boolean {
        val m = msg.lowercase()
        return m.contains("unable to resolve")
            || m.contains("failed to connect")
            || m.contains("timeout")
            || m.contains("timed out")
            || m.contains("unreachable")
            || m.contains("network")
            || m.contains("econn")
            || m.contains("unable to resolve host")
    }
}
