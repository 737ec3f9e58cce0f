/*
 * Holds a snapshot of hotspot VPN sharing state and renders it as a localized status line, testing
 * conditions in a fixed order and returning the first match.
 */
package com.ellerel.app.share

import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.StatusCopy

data class VpnShareStatus(
    val preferenceOn: Boolean = false,
    val rooted: Boolean = false,
    val rootDetail: String = "",
    val tunIface: String? = null,
    val hotspotIfaces: List<String> = emptyList(),
    val applied: Boolean = false,
    val lastMessage: String = ""
) {
    val hotspotUp: Boolean get() = hotspotIfaces.isNotEmpty()
    val tunUp: Boolean get() = !tunIface.isNullOrBlank()

    fun summary(lang: AppLanguage): String {
        val t: (String) -> String = lang::t
        if (!preferenceOn) return t("share.off")
        if (!rooted) return StatusCopy.localize(rootDetail, lang).ifBlank { t("share.need_root") }
        // Applied with a named tunnel takes priority over interface checks; e.g. hotspots wlan0
        // and ap0 with tun0 fill %1$s with wlan0+ap0 and %2$s with tun0.
        if (applied && !tunIface.isNullOrBlank()) {
            return t("share.applied").replace("%1\$s", hotspotIfaces.joinToString("+")).replace("%2\$s", tunIface ?: "")
        }
        if (!tunUp && !hotspotUp) return t("share.wait_both")
        if (!tunUp) return t("share.wait_tun")
        if (!hotspotUp) return t("share.wait_hotspot")
        // Reaching here means both interfaces are up but applied is false, so a non-blank
        // localized last message is shown.
        return StatusCopy.localize(lastMessage, lang).ifBlank { t("share.wait_ifaces") }
    }

    val summary: String get() = summary(AppLanguage.En)
}
