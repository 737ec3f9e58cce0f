/*
 * Builds the localized split status line. format gathers segments from SplitStatusParts, using
 * regionLabel for the country and count for numeric templates, then joins them with a middle dot.
 */
package com.ellerel.app.split

import com.ellerel.app.i18n.AppLanguage

/**
 * Localized split status line: `<region> · N DNS · N IP · …`
 */
object SplitStatusLine {

    /** Localized label for a country code, AUTO or DEFAULT; unknown codes fall back to the default label. */
    fun regionLabel(lang: AppLanguage, country: String): String {
        // Comparison uses the normalized code; an empty or non-product code gets the default
        // label.
        val cc = SplitCountries.normalize(country)
        return when {
            cc == "AUTO" -> lang.t("split.cc.auto")
            cc == "DEFAULT" -> lang.t("split.cc.default")
            cc.isNotEmpty() && SplitCountries.isProduct(cc) -> lang.t(SplitCountries.labelKey(cc))
            else -> lang.t("split.cc.default")
        }
    }

    fun format(lang: AppLanguage, parts: SplitStatusParts): String {
        val segs = ArrayList<String>(4)
        if (parts.hasProfile) {
            segs.add(regionLabel(lang, parts.country))
            segs.add(count(lang, "split.status.dns", parts.dnsCount))
        } else if (!parts.profileErr.isNullOrBlank()) {
            segs.add(lang.t("split.status.dns_err"))
        }
        // With a null IP count, an IP error wins over the no-table note; if neither is set, no IP
        // segment is added.
        parts.ipCount?.let {
            segs.add(count(lang, "split.status.ip", it))
            if (parts.ipCapped) segs.add(lang.t("split.status.capped"))
        } ?: run {
            when {
                !parts.ipErr.isNullOrBlank() -> segs.add(lang.t("split.status.ip_err"))
                parts.noIpTable -> segs.add(lang.t("split.status.no_ip"))
            }
        }
        // Reached only with no profile, no profile error and no IP segment.
        if (segs.isEmpty()) segs.add(lang.t("split.status.no_cache"))
        return segs.joinToString(" \u00B7 ")
    }

    /**
     * Both %1$d and %d placeholders are filled, e.g. "%d IP" with n = 12 gives "12 IP".
     */
    private fun count(lang: AppLanguage, key: String, n: Int): String =
        lang.t(key).replace("%1\$d", n.toString()).replace("%d", n.toString())
}
