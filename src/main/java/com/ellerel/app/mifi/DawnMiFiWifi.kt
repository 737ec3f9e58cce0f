/*
 * Builds shell scripts that drive the device's Wi‑Fi station through `cmd wifi`, with `iw` as a
 * scan fallback, and turns the text these commands print back into typed results. validate and
 * normalizeSecurity share one mapping of user-given security names to "open", "owe", "wpa3" or
 * "wpa2", and connectScript uses that mapping to decide whether to pass a password argument. Scan
 * output is split at a marker line the scan script prints, parsed as a table first and as `iw`
 * blocks second, then deduplicated; networksJson can render the result. The scripts report
 * outcomes through "ellerel-wifi:" status lines and exit codes, and the object keeps no mutable
 * state.
 */
package com.ellerel.app.mifi

/** Builds Wi‑Fi station shell scripts and parses their output. */
object DawnMiFiWifi {

    /**
     * Matches a colon-separated six-octet MAC anywhere in a line; the word boundaries stop it from
     * matching inside a longer hex run.
     */
    private val MAC = Regex("""\b[0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5}\b""")
    /**
     * Requires whitespace right after "inet", so "inet6" lines never match and only dotted IPv4
     * addresses are captured.
     */
    private val IPV4 = Regex("""inet\s+(\d{1,3}(?:\.\d{1,3}){3})""")

    data class ScanNet(
        val ssid: String,
        val bssid: String? = null,
        val rssi: Int? = null,
        val security: String = "unknown",
        val frequency: Int? = null,
    )

    data class StaLink(
        val connected: Boolean,
        val ssid: String? = null,
        val bssid: String? = null,
        val rssi: Int? = null,
        val ip: String? = null,
    )

    data class SavedNet(val id: Int, val ssid: String)

    /**
     * Returns null when the input is acceptable, otherwise a short error string; checks run in
     * order and the first failure wins. Example: security null with password "abc" normalizes to
     * wpa2, and length 3 is outside 8..63, so the result is "invalid wifi password".
     */
    fun validate(ssid: String, password: String?, security: String?): String? {
        if (ssid.isBlank()) return "invalid ssid"
        // The SSID limit is 32 bytes of UTF‑8, not 32 characters, so multibyte names hit it
        // sooner.
        if (ssid.toByteArray(Charsets.UTF_8).size > 32) return "invalid ssid"
        // Reject control characters / newlines in SSID.
        if (ssid.any { it.code < 0x20 }) return "invalid ssid"
        val sec = security?.lowercase()?.trim()
        // Only names that normalizeSecurity maps explicitly pass here, so an unknown label like
        // "wep" is rejected rather than falling through to the password-based default.
        if (sec != null && sec !in setOf("open", "none", "owe", "wpa3", "sae", "wpa2", "wpa", "psk", "wpa2-psk")) {
            return "unsupported security"
        }
        val secNorm = normalizeSecurity(security, password)
        if (secNorm != "open" && secNorm != "owe") {
            if (password == null) return "invalid wifi password"
            if (password.any { it.code < 0x20 }) return "invalid wifi password"
            if (password.length !in 8..63) {
                // A 64-character key is accepted only for wpa2 and only if it is all hex; a
                // 64-character wpa3 password is rejected.
                if (secNorm == "wpa2" && password.length == 64) {
                    // wpa_supplicant raw PSK (64 hex)
                    if (!password.all { it in "0123456789abcdefABCDEF" }) return "invalid wifi password"
                } else {
                    return "invalid wifi password"
                }
            }
        }
        // An empty password is allowed for open and owe, but any non-empty one is an error.
        if (secNorm in setOf("open", "owe") && !password.isNullOrEmpty()) return "open network has no password"
        return null
    }

    /**
     * Null or unrecognized names fall back on the password: any non-empty password yields "wpa2",
     * otherwise "open".
     */
    fun normalizeSecurity(sec: String?, password: String?): String {
        val s = sec?.trim()?.lowercase() ?: ""
        return when {
            s in setOf("open", "none") -> "open"
            s == "owe" -> "owe"
            s in setOf("wpa3", "sae") -> "wpa3"
            s in setOf("wpa2", "wpa", "psk", "wpa2-psk") -> "wpa2"
            !password.isNullOrEmpty() -> "wpa2"
            else -> "open"
        }
    }

    /**
     * The order of the branches decides mixed flag strings: "[WPA2-EAP-CCMP][ESS]" is "unknown"
     * because eap is checked first, and "[WPA2-PSK-CCMP][RSN-SAE][ESS]" is "wpa3" because sae is
     * checked before wpa2. An empty string gives "unknown".
     */
    fun classifySecurity(raw: String): String {
        val u = raw.lowercase()
        return when {
            u.contains("eap") || u.contains("wep") -> "unknown"
            u.contains("sae") || u.contains("wpa3") -> "wpa3"
            u.contains("owe") -> "owe"
            u.contains("wpa2") || u.contains("rsn") || u.contains("psk") || u.contains("wpa") -> "wpa2"
            // Matches the literal "[ess]" flag from lowercased Android scan rows, so a row whose
            // only flag is "[ESS]" counts as open.
            Regex("""\[ess]""").containsMatchIn(u) -> "open"
            u.contains("open") || u.contains("none") || u.contains("none/") -> "open"
            else -> "unknown"
        }
    }

    /** Primary: `cmd wifi list-scan-results`; secondary: `iw dev wlan0 scan`. */
    fun scanScript(): String = """
set +e
cmd wifi start-scan >/dev/null 2>&1
sleep 2
if cmd wifi list-scan-results; then exit 0; fi
echo '---IW---'
iw dev wlan0 scan 2>/dev/null
""".trimIndent()

    /** Parses saved network ids and SSIDs from the shell's network listing. */
    fun parseSavedNetworks(text: String): List<SavedNet> {
        val out = ArrayList<SavedNet>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("Network", true) || line.startsWith("")) continue
            val dash = Regex("").find(line)
            if (dash != null) {
                val ssid = dash.groupValues[2].trim().trim(*charArrayOf())
                    .substringBefore("  ").trim()
                if (ssid.isNotBlank()) out.add(SavedNet(dash.groupValues[1].toInt(), ssid))
                continue
            }
            val m = Regex("", RegexOption.IGNORE_CASE).find(line)
            val parts = Regex("").split(line)
            // Lines whose first whitespace-separated field is not an integer id are skipped.
            val id = parts.firstOrNull()?.toIntOrNull() ?: continue
            val ssid = (m?.groupValues?.get(2) ?: parts.getOrNull(1)).orEmpty().trim(*charArrayOf())
            // Drops the literal column header "SSID" that can appear in listing output.
            if (ssid.isBlank() || ssid == "SSID") continue
            out.add(SavedNet(id, ssid))
        }
        return out
    }

    /** Shell script that forgets the saved network with the given id. */
    fun forgetScript(id: Int): String = """
set +e
cmd wifi forget-network $id
rc=${'$'}?
if [ ${'$'}rc -eq 0 ]; then
  echo ellerel-wifi: forgot
  exit 0
fi
echo ellerel-wifi: forget-failed
exit 1
""".trimIndent()

    /**
     * Does no validation itself. The SSID is trimmed before quoting, and wpa2/wpa3 always get a
     * third, quoted argument, which is empty if the password is null.
     */
    fun connectScript(ssid: String, password: String?, security: String?): String {
        val q = DawnMiFiSoftAp.shQuote(ssid.trim())
        val sec = normalizeSecurity(security, password)
        val cmd = when {
            sec == "open" || sec == "owe" -> "cmd wifi connect-network $q $sec"
            else -> "cmd wifi connect-network $q $sec ${DawnMiFiSoftAp.shQuote(password ?: "")}"
        }
        // Wi‑Fi is enabled and a scan started before connecting. rc captures only the connect
        // command, so "accepted" means the command returned 0, not that the link is up.
        return """
set +e
cmd wifi set-wifi-enabled enabled >/dev/null 2>&1
cmd wifi start-scan >/dev/null 2>&1
$cmd
rc=${'$'}?
if [ ${'$'}rc -eq 0 ]; then
  echo ellerel-wifi: accepted
  exit 0
fi
echo ellerel-wifi: connect-failed
exit 1
""".trimIndent()
    }

    /**
     * Disconnects by turning Wi‑Fi off entirely rather than dropping one network.
     */
    fun disconnectScript(): String = """
set +e
if cmd wifi set-wifi-enabled disabled; then
  echo ellerel-wifi: disconnected
  exit 0
fi
echo ellerel-wifi: disconnect-failed
exit 1
""".trimIndent()

    /**
     * Without the marker, both halves are the whole text. Otherwise the table parser sees only the
     * part before the marker and the iw parser only the part after it. distinctBy keeps the first
     * entry for each SSID/BSSID pair.
     */
    fun parseScan(text: String): List<ScanNet> {
        val split = text.indexOf("---IW---")
        val modernOut = if (split >= 0) text.substring(0, split) else text
        // Skip past the 8-character section marker.
        val iwOut = if (split >= 0) text.substring(split + 8) else text
        val primary = parseScanTable(modernOut)
        if (primary.isNotEmpty()) {
            return primary.distinctBy { it.ssid to it.bssid }
        }
        val iw = parseIwScan(iwOut)
        if (iw.isNotEmpty()) {
            return iw.distinctBy { it.ssid to it.bssid }
        }
        // Last resort when neither section produced anything: the table parser is run over the
        // full output.
        return parseScanTable(text).distinctBy { it.ssid to it.bssid }
    }

    private fun parseScanTable(text: String): List<ScanNet> {
        val out = ArrayList<ScanNet>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("SSID") || line.startsWith("BSSID") || line.startsWith("---")) continue
            // Android table row: 17-char BSSID, frequency, RSSI, one skipped column, a lazily
            // matched SSID, then flags starting at "[". Example: "aa:bb:cc:dd:ee:ff 2437 -55 1.2
            // Home [WPA2-PSK-CCMP][ESS]" gives ssid Home, freq 2437, rssi -55, security wpa2.
            val m = Regex("""^(\S{17})\s+(\d+)\s+(-?\d+)\s+\S+\s+(.*?)\s+(\[.*)$""").find(line)
            if (m != null) {
                val g = m.groupValues
                out.add(
                    ScanNet(
                        ssid = g[4].trim(),
                        bssid = g[1],
                        rssi = g[3].toIntOrNull(),
                        security = classifySecurity(g[5]),
                        frequency = g[2].toIntOrNull(),
                    ),
                )
                continue
            }
            val mac = MAC.find(line)?.value
            val ssidLabeled = Regex("""\bSSID:\s*([^,]*)""", RegexOption.IGNORE_CASE).find(line)?.groupValues?.get(1)?.trim()
            val tokens = Regex("""\s+""").split(line)
            // RSSI fallbacks in order: a labeled RSSI/level value, a number followed by dBm, then
            // the first integer token in -120..-20.
            val rssi = Regex("""(?:RSSI|level)\s*[:=]?\s*(-?\d+)""", RegexOption.IGNORE_CASE)
                .find(line)?.groupValues?.get(1)?.toIntOrNull()
                ?: Regex("""(-\d{2,3})\s*dBm""").find(line)?.groupValues?.get(1)?.toIntOrNull()
                ?: tokens.mapNotNull { it.toIntOrNull() }.firstOrNull { it in -120..-20 }
            // Frequency is a labeled four-digit value, or else the first integer token in
            // 2400..7100, which covers the 2.4, 5 and 6 GHz channel ranges.
            val freq = Regex("""(?:[Ff]req(?:uency)?)\s*[:=]?\s*(\d{4})""").find(line)
                ?.groupValues?.get(1)?.toIntOrNull()
                ?: tokens.mapNotNull { it.toIntOrNull() }.firstOrNull { it in 2400..7100 }
            val security = classifySecurity(line)
            when {
                !ssidLabeled.isNullOrBlank() && ssidLabeled != "<unknown ssid>" ->
                    out.add(ScanNet(ssidLabeled, mac, rssi, security, freq))
                mac != null -> {
                    // Without an SSID label, the SSID is taken as the first token that is not the
                    // MAC, an integer, a flag, a negative value or the "ScanResult:" prefix.
                    val ssid = tokens.firstOrNull { t ->
                        t != mac && t.toIntOrNull() == null && !t.startsWith("[") &&
                            !t.startsWith("-") && t != "ScanResult:"
                    }
                    if (ssid != null && !ssid.equals("SSID", true)) {
                        out.add(ScanNet(ssid.trim('"'), mac, rssi, security, freq))
                    }
                }
            }
        }
        return out
    }

    /**
     * Reads `iw` output as blocks that each start with a "BSS " line; fields seen within a block
     * are collected until the next block header or the end of input.
     */
    private fun parseIwScan(text: String): List<ScanNet> {
        val out = ArrayList<ScanNet>()
        var bssid: String? = null
        var ssid: String? = null
        var rssi: Int? = null
        var freq: Int? = null
        var secBuf = StringBuilder()

        // Emits the collected network only if it has a non-blank SSID, then resets every field so
        // values never leak into the next block.
        fun flush() {
            val name = ssid?.trim().orEmpty()
            if (name.isNotBlank()) {
                out.add(
                    ScanNet(
                        ssid = name,
                        bssid = bssid,
                        rssi = rssi,
                        security = classifySecurity(secBuf.toString()),
                        frequency = freq,
                    ),
                )
            }
            bssid = null
            ssid = null
            rssi = null
            freq = null
            secBuf = StringBuilder()
        }

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("BSS ") -> {
                    flush()
                    bssid = MAC.find(line)?.value
                }
                line.startsWith("SSID:") -> ssid = line.substringAfter(':').trim()
                line.startsWith("freq:") -> freq = line.substringAfter(':').trim().toIntOrNull()
                line.startsWith("signal:") -> {
                    rssi = Regex("""-?\d+""").find(line)?.value?.toIntOrNull()
                }
                line.startsWith("RSN:") || line.startsWith("WPA:") ||
                    line.contains("Authentication suites") ->
                    secBuf.append(' ').append(line)
            }
        }
        // Without this final flush the last block in the output would be lost.
        flush()
        return out
    }

    /** Parses `iw` link output for STA state. */
    fun parseIwLink(text: String): StaLink {
        val t = text.trim()
        // Empty output or a "Not connected" message (matched ignoring case) yields a disconnected
        // link with every other field null.
        if (t.isEmpty() || t.contains("Not connected", true)) {
            return StaLink(connected = false)
        }
        val ssid = Regex("""SSID:\s*(.+)""").find(t)?.groupValues?.get(1)?.trim()
        val bssid = MAC.find(t)?.value
        val signal = Regex("""signal:\s*(-?\d+)""").find(t)?.groupValues?.get(1)?.toIntOrNull()
        return StaLink(
            connected = ssid != null || bssid != null && !t.contains("Not connected"),
            ssid = ssid,
            bssid = bssid,
            rssi = signal,
        )
    }

    fun parseIpv4(ipAddr: String): String? {
        for (line in ipAddr.lineSequence()) {
            if (!line.contains("inet")) continue
            val m = IPV4.find(line) ?: continue
            val ip = m.groupValues[1]
            if (ip.startsWith("127.")) continue
            return ip
        }
        return null
    }

    /**
     * Coarse uplink label from the first recognised default route, falling back to interface state.
     */
    fun uplinkSummary(ipRoute: String, wlanHasIp: Boolean, cellIfaceUp: Boolean): String {
        for (line in ipRoute.lineSequence()) {
            val t = line.trim()
            // Only default routes are considered, and the first line that hits a returning branch
            // decides the label.
            if (!t.startsWith("default")) continue
            val dev = Regex("""\bdev\s+(\S+)""").find(t)?.groupValues?.get(1).orEmpty()
            when {
                dev.startsWith("wlan") || dev.startsWith("wifi") -> return "wifi"
                dev.startsWith("") || dev.startsWith("rmnet") || dev.startsWith("wwan") ||
                    dev.startsWith("usb") -> return "cellular"
                // Other interfaces: keep looking at the remaining routes.
                dev.startsWith("") || dev.startsWith("") -> Unit
            }
        }
        // Falls back on interface state only when no default route decided the answer; Wi‑Fi is
        // checked before cellular.
        if (wlanHasIp) return "wifi"
        if (cellIfaceUp) return "cellular"
        return "none"
    }

    /**
     * Writes the JSON by hand. Nullable BSSID, RSSI and frequency go through null-aware helpers,
     * with the numbers widened to Long first.
     */
    fun networksJson(nets: List<ScanNet>): String = buildString {
        append("{\"networks\":[")
        nets.forEachIndexed { i, n ->
            if (i > 0) append(',')
            append("{\"ssid\":").append(jsonQuote(n.ssid))
            append(",\"bssid\":").append(jsonNullString(n.bssid))
            append(",\"rssi\":").append(jsonNullNumber(n.rssi?.toLong()))
            append(",\"security\":").append(jsonQuote(n.security))
            append(",\"frequency\":").append(jsonNullNumber(n.frequency?.toLong()))
            append('}')
        }
        append("]}")
    }
}
