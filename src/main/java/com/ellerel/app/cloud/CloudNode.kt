/*
 * Parses a server entry from JSON leniently, turning missing, blank or literal "null" strings into
 * null fields. Derived getters build the server id, a normalized transport name and a pin that
 * falls back to DefaultServers by host. displayName walks a fixed fallback chain that prefers text
 * NodeTitles does not judge to be CJK. Companion helpers turn two-letter country codes into names
 * and flag emoji.
 */
package com.ellerel.app.cloud

import com.ellerel.app.data.DefaultServers
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.NodeTitles
import java.util.Locale
import org.json.JSONObject

data class CloudNode(
    val id: String,
    val name: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val sni: String? = null,
    val pin: String? = null,
    val country: String? = null,
    val titleZh: String? = null,
    val titleEn: String? = null,
    val exclusive: Boolean? = null,
    val online: Boolean? = null,
    val region: String? = null,
    val vpnProtocol: String? = null
) {
    val serverId: String get() = "cloud:$id"

    /**
     * The value is trimmed and lowercased first, so " TLS1.3 " maps to "tls13". Null, blank or any
     * unknown value, such as "wireguard", falls through to "quic".
     */
    val vpnProtocolNormalized: String
        get() = when ((vpnProtocol ?: "").trim().lowercase(Locale.ROOT)) {
            "tls13", "tls1.3", "tls" -> "tls13"
            "tls12", "tls1.2" -> "tls12"
            else -> "quic"
        }

    val isTlsTransport: Boolean
        get() = vpnProtocolNormalized == "tls13" || vpnProtocolNormalized == "tls12"

    val displayName: String get() = displayName(AppLanguage.En)

    /**
     * The first step that yields text wins: a non-CJK English title (localized when possible),
     * then a localized English title that is non-CJK, then localized Chinese title or name, then
     * any raw non-CJK title, then the country name, then the geo.node template with the first
     * eight id characters.
     */
    fun displayName(lang: AppLanguage): String {
        val en = titleEn?.trim()?.takeIf { it.isNotEmpty() }
        if (en != null && !NodeTitles.looksCjk(en)) {
            return NodeTitles.localizeTitle(en, lang, country) ?: en
        }
        if (en != null) {
            NodeTitles.localizeTitle(en, lang, country)?.let { if (!NodeTitles.looksCjk(it)) return it }
        }
        for (raw in listOfNotNull(titleZh?.trim()?.takeIf { it.isNotEmpty() }, name?.trim()?.takeIf { it.isNotEmpty() })) {
            val localized = NodeTitles.localizeTitle(raw, lang, country)
            if (localized != null && !NodeTitles.looksCjk(localized)) return localized
        }
        val latin = listOfNotNull(en, titleZh?.trim()?.takeIf { it.isNotEmpty() }, name?.trim()?.takeIf { it.isNotEmpty() })
            .firstOrNull { !NodeTitles.looksCjk(it) }
        if (latin != null) return latin
        country?.takeIf { it.isNotBlank() }?.let { cc ->
            val named = NodeTitles.countryName(cc, lang)
            if (named.isNotBlank()) return named
        }
        return lang.t("geo.node").replace("%s", id.take(8))
    }

    /**
     * A non-blank pin wins. Otherwise the trimmed host (empty when null) is looked up in
     * DefaultServers, and an empty result means there is no pin.
     */
    fun resolvedPin(): String =
        pin?.trim()?.takeIf { it.isNotEmpty() }
            ?: DefaultServers.knownPin(host?.trim().orEmpty())
            ?: ""

    companion object {
        /**
         * optString returns an empty string for a missing key, so the blank check also covers
         * absence. A numeric id such as 7 becomes "7".
         */
        fun fromJson(o: JSONObject): CloudNode = CloudNode(
            id = when (val v = o.opt("id")) {
                is Number -> v.toString()
                is String -> v
                else -> o.optString("id", "")
            },
            name = o.optString("name").takeIf { it.isNotBlank() && it != "null" },
            host = o.optString("host").takeIf { it.isNotBlank() && it != "null" },
            port = if (o.has("port") && !o.isNull("port")) {
                // A non-numeric string port such as "abc" becomes null, while other types go
                // through optInt.
                when (val v = o.opt("port")) {
                    is Number -> v.toInt()
                    is String -> v.toIntOrNull()
                    else -> o.optInt("port")
                }
            } else null,
            sni = o.optString("sni").takeIf { it.isNotBlank() && it != "null" },
            pin = o.optString("pin").takeIf { it.isNotBlank() && it != "null" },
            country = o.optString("country").takeIf { it.isNotBlank() && it != "null" },
            titleZh = o.optString("title_zh").takeIf { it.isNotBlank() && it != "null" },
            titleEn = o.optString("title_en").takeIf { it.isNotBlank() && it != "null" },
            exclusive = if (o.has("exclusive")) o.optBoolean("exclusive") else null,
            online = if (o.has("online")) o.optBoolean("online") else null,
            region = o.optString("region").takeIf { it.isNotBlank() && it != "null" },
            vpnProtocol = o.optString("vpn_protocol").takeIf { it.isNotBlank() && it != "null" }
        )

        fun countryDisplay(code: String): String = NodeTitles.countryName(code, AppLanguage.En)

        fun countryDisplay(code: String, lang: AppLanguage): String = NodeTitles.countryName(code, lang)

        // Builds the flag emoji from regional indicator symbols; white flag for anything else.
        fun countryFlag(code: String?): String {
            // Codes are trimmed and uppercased, so " gb " passes, while "usa" or "1a" take the
            // fallback.
            val c = code?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.length == 2 && it[0] in 'A'..'Z' && it[1] in 'A'..'Z' }
                ?: return "\ud83c\udff3\ufe0f"
            // 'U' is 0x55, so 0x55 - 0x41 + 0x1F1E6 gives 0x1F1FA.
            val a = Character.codePointAt(c, 0) - 0x41 + 0x1F1E6
            val b = Character.codePointAt(c, 1) - 0x41 + 0x1F1E6
            // Both code points lie above the BMP, so the string holds four UTF-16 chars.
            return String(intArrayOf(a, b), 0, 2)
        }
    }
}
