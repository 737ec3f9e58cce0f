/*
 * Loads a bundled list of domain suffixes from an assets JSON file and reports whether a host
 * equals one of them or is a subdomain of one; until a non-empty list has loaded, every host
 * matches.
 */
package com.ellerel.app.dns

import android.content.Context
import java.util.Locale
import org.json.JSONObject

object VpnRequiredDnsList {
    @Volatile
    private var suffixes: List<String> = emptyList()

    @Volatile
    private var loaded = false

    fun init(context: Context) {
        val domains = context.assets.open("foreign_vpn_domains.json")
            .bufferedReader()
            .use { reader -> JSONObject(reader.readText()).getJSONArray("domains") }
            .let { array ->
                (0 until array.length()).map { index ->
                    array.getString(index).trim().trim(*charArrayOf()).lowercase(Locale.ROOT)
                }
            }
            .filter { it.isNotEmpty() }
            .distinct()
        suffixes = domains
        // If the list is empty, this throws after suffixes is set but before loaded, so every host
        // keeps matching.
        require(domains.isNotEmpty())
        loaded = true
    }

    /**
     * Before initialization every host is treated as VPN-required rather than
     * risk a direct lookup.
     */
    fun matches(host: String): Boolean = !loaded || matches(host, suffixes)

    internal fun matches(host: String, list: List<String>): Boolean {
        val domain = host.trim(*charArrayOf()).lowercase(Locale.ROOT)
        // With suffix example.com, a.example.com matches, but notexample.com does not, because the
        // dot is required.
        return list.any { suffix -> domain == suffix || domain.endsWith(".$suffix") }
    }
}
