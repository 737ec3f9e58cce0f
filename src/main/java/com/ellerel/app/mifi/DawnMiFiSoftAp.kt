/*
 * Builds and parses the text used to run a soft access point through root shell commands, with no
 * device state of its own. normalizeBand maps band spellings to the start-softap argument, and
 * validate checks the SSID, password and band before any command is built. shQuote makes each
 * value a single shell word for startSoftApLine and applyScript. The applyScript script stops the
 * AP, starts it, and retries without a band if that fails. It then may push the SSID and
 * passphrase straight into hostapd, requests tethering, and waits for ap0. The parse functions
 * read the SSID and band back from hostapd config, dumpsys or getprop output.
 */
package com.ellerel.app.mifi

/** Pure DawnMiFi soft-AP config + `cmd wifi` command builders (host-testable). */
object DawnMiFiSoftAp {

    /** Normalize wire band to start-softap argument: 2 | 5 | any. */
    fun normalizeBand(band: String?): String? {
        // Null and blank input both end up empty here and return null, which callers treat as
        // "any".
        val b = band?.trim()?.lowercase().orEmpty()
        if (b.isEmpty()) return null
        // Unrecognised spellings pass through lowercased, for example "6G" returns "6g", so
        // validate can reject them rather than have them silently defaulted.
        return when (b) {
            "2", "2.4", "2g", "2ghz", "2.4g" -> "2"
            "5", "5g", "5ghz" -> "5"
            "any", "auto" -> "any"
            else -> b
        }
    }

    /** Validate softap config; returns human error or null if ok. */
    fun validate(ssid: String, password: String, band: String?): String? {
        val s = ssid.trim()
        // Length is counted in UTF-16 chars after trimming, so leading and trailing spaces do not
        // count toward the 32.
        if (s.isEmpty() || s.length > 32) return "ssid must be 1-32 chars"
        // Rejects C0 control characters and DEL, for example a tab (0x09).
        if (s.any { it.code < 0x20 || it.code == 0x7F }) return "ssid has control characters"
        // The password is not trimmed, so surrounding spaces count toward the 8-63 range.
        if (password.length !in 8..63) return "password must be 8-63 chars (WPA2)"
        val nb = normalizeBand(band)
        // A null band passes, because the command builders substitute "any".
        if (nb != null && nb !in setOf("2", "5", "any")) return "band must be 2|5|any"
        return null
    }

    /**
     * Each embedded quote closes the quoted string, adds an escaped quote and reopens it, so
     * "it's" becomes 'it'\''s' and the shell sees one literal word.
     */
    fun shQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** Single-line `cmd wifi start-softap`. */
    fun startSoftApLine(ssid: String, password: String, band: String?): String {
        val b = normalizeBand(band)
        val bandArg = b ?: "any"
        return "cmd wifi start-softap ${shQuote(ssid.trim())}${""}${shQuote(password)}${""}$bandArg"
    }

    /**
     * Full shell script for root: stop → start (with fallbacks). Outcome lines are prefixed `ellerel-softap:`.
     */
    fun applyScript(ssid: String, password: String, band: String?): String {
        val sq = shQuote(ssid.trim())
        val pq = shQuote(password)
        val bandArg = normalizeBand(band) ?: "any"
        // set +e keeps the script running past failed commands, and rc keeps the status of the
        // last start-softap attempt. The ap0 loop checks eight times, one second apart. If ap0
        // never appears but rc was 0, the script still exits 0 with started-no-ap0, and only
        // otherwise reports start-failed. Both tethering command forms are tried with their output
        // discarded.
        return """
            set +e
            cmd wifi stop-softap
            sleep 1
            cmd wifi start-softap $sq${""}$pq${""}$bandArg
            rc=${'$'}?
            if [ ${'$'}rc -ne 0 ]; then
              cmd wifi start-softap $sq${""}$pq
              rc=${'$'}?
            fi
            sleep 2
            # M3A cmd wifi may quote the live SSID; keep beacon and PSK consistent.
            if [ "${'$'}(getprop ro.product.model)" = M3A ] && [ -S /data/vendor/wifi/hostapd/ctrl/ap0 ]; then
              reply=${'$'}(/vendor/bin/hostapd_cli -p /data/vendor/wifi/hostapd/ctrl -i ap0 set ssid $sq)
              [ "${'$'}reply" = OK ] || { echo ellerel-softap: live-ssid-failed; exit 1; }
              reply=${'$'}(/vendor/bin/hostapd_cli -p /data/vendor/wifi/hostapd/ctrl -i ap0 set wpa_passphrase $pq)
              [ "${'$'}reply" = OK ] || { echo ellerel-softap: live-password-failed; exit 1; }
              reply=${'$'}(/vendor/bin/hostapd_cli -p /data/vendor/wifi/hostapd/ctrl -i ap0 disable)
              [ "${'$'}reply" = OK ] || exit 1
              reply=${'$'}(/vendor/bin/hostapd_cli -p /data/vendor/wifi/hostapd/ctrl -i ap0 enable)
              [ "${'$'}reply" = OK ] || exit 1
            fi
            cmd connectivity tether start wifi >/dev/null 2>&1
            cmd connectivity start-tethering wifi >/dev/null 2>&1
            i=0
            while [ ${'$'}i -lt 8 ]; do
              if [ -d /sys/class/net/ap0 ]; then
                echo ellerel-softap: started
                exit 0
              fi
              sleep 1
              i=${'$'}((i+1))
            done
            if [ ${'$'}rc -eq 0 ]; then
              echo ellerel-softap: started-no-ap0
              exit 0
            fi
            echo ellerel-softap: start-failed
            exit 1
        """.trimIndent()
    }

    /** Parse SSID from conf file text. */
    fun parseSsidFromHostapd(conf: String): String? {
        // The first ssid= line with a non-blank value wins, and blank values are skipped so the
        // search continues.
        for (line in conf.lineSequence()) {
            val t = line.trim()
            if (t.startsWith("ssid=") && !t.startsWith("ssid2=")) {
                val v = t.substringAfter('=').trim().trim(*charArrayOf())
                if (v.isNotBlank()) return v
            }
        }
        return null
    }

    /** Parse SSID from dumpsys wifi / softap text. */
    fun parseSsidFromDumpsys(text: String): String? {
        Regex("").find(text)?.let { m ->
            val s = m.groupValues[1].trim()
            if (s.isNotBlank() && !s.equals("null", true)) return s
        }
        // The second search is limited to 800 chars starting at the first case-insensitive
        // "softap", clamped to the end of the text.
        val soft = Regex("""(?i)softap""").find(text) ?: return null
        val window = text.substring(soft.range.first, minOf(text.length, soft.range.first + 800))
        Regex("").find(window)?.let { m ->
            val s = m.groupValues[1].trim()
            if (s.isNotBlank() && !s.equals("null", true)) return s
        }
        return null
    }

    /** Reads the band from the text following the first softap/ap0 mention. */
    fun parseBand(text: String): String? {
        // Returns null when neither softap nor ap0 appears, since there is no window to search.
        val win = Regex("""(?i)softap|ap0""").find(text)?.let { m ->
            text.substring(m.range.first, minOf(text.length, m.range.first + 800))
        } ?: return null
        if (Regex("").containsMatchIn(win)) return "5"
        if (Regex("").containsMatchIn(win)) return "2"
        return null
    }

    /**
     * Returns the first trimmed non-blank line that is not the literal "null", or null if there is
     * none.
     */
    fun parseGetpropSsid(text: String): String? =
        text.lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() && it != "null" }
}
