package com.ellerel.app.core

import com.ellerel.app.i18n.AppLanguage

/**
 * Pure traffic / traffic-quota / plan formatting. NO `android.*`, NO Context.
 * Unit suffixes GB/MB/KB/B, "%.2f/%.1f/%.0f", clamps, 0.0–1.0 fraction, plan-status
 * mapping. I18n is CALLER-PASSED: a [Units] value supplies the unit words (defaults
 * to English), built via [Units.forLang] where [AppLanguage] is in scope.
 */
object TrafficFormat {

    /**
     * Localized unit suffixes. Defaults are the English literals, so a call
     * site that passes nothing renders "GB"/"MB"/"KB"/"B".
     */
    data class Units(
        val gb: String = "GB",
        val mb: String = "MB",
        val kb: String = "KB",
        val byte: String = "B",
    ) {
        companion object {
            /** Pull per-language unit suffixes from i18n. */
            fun forLang(lang: AppLanguage): Units = Units(
                gb = lang.t("unit.gb"),
                mb = lang.t("unit.mb"),
                kb = lang.t("unit.kb"),
                byte = lang.t("unit.b"),
            )
        }
    }

    /** Human-readable byte size; negative input is clamped to 0. */
    fun formatBytes(bytes: Long, units: Units = Units()): String {
        // Negative bytes count as 0. Math is in Double, so each step divides by 1024 exactly. The
        // decimal separator follows the default locale.
        val v = bytes.coerceAtLeast(0).toDouble()
        return when {
            // Example: 3_221_225_472 bytes → "3.00 GB".
            v >= 1024.0 * 1024 * 1024 -> "%.2f %s".format(v / (1024.0 * 1024 * 1024), units.gb)
            // Example: 1_572_864 bytes → "1.5 MB".
            v >= 1024.0 * 1024 -> "%.1f %s".format(v / (1024.0 * 1024), units.mb)
            // Rounding happens after the threshold check, so 1536 → "2 KB" and 1_048_575 → "1024
            // KB", not "1.0 MB".
            v >= 1024.0 -> "%.0f %s".format(v / 1024.0, units.kb)
            else -> "${bytes.coerceAtLeast(0)} ${units.byte}"
        }
    }

    /**
     * Traffic-quota label: returns [unlimited] when [quotaBytes] is null or
     * non-positive (unlimited), else [formatBytes] (detailed).
     */
    fun formatQuotaBytes(quotaBytes: Long?, unlimited: String, units: Units = Units()): String =
        if (quotaBytes == null || quotaBytes <= 0) unlimited
        else formatBytes(quotaBytes, units)

    /** Used traffic, with negative values clamped to 0. */
    fun formatUsedBytes(usedBytes: Long, units: Units = Units()): String =
        formatBytes(usedBytes.coerceAtLeast(0), units)

    /** "used / quota" for the day; only the used amount when [unlimited] or the quota is unknown. */
    fun daily(usedBytes: Long, quotaBytes: Long?, units: Units, unlimited: Boolean): String =
        if (unlimited || quotaBytes == null || quotaBytes <= 0) formatUsedBytes(usedBytes, units)
        else "${formatUsedBytes(usedBytes, units)} / ${formatBytes(quotaBytes, units)}"

    /** The same line for the month's usage and quota. */
    fun monthly(usedBytes: Long, quotaBytes: Long?, units: Units, unlimited: Boolean): String =
        daily(usedBytes, quotaBytes, units, unlimited)

    /**
     * Usage fraction for a progress bar (0.0–1.0). Defined only when quota_bytes is a
     * positive integer; null for unlimited/unknown.
     */
    fun usageFraction(usedBytes: Long, quotaBytes: Long?): Float? {
        // Uses the same null/non-positive rule as formatQuotaBytes, and it also keeps the division
        // below off a zero quota.
        if (quotaBytes == null || quotaBytes <= 0) return null
        // Example: 750 of 1000 → 0.75. Over-quota usage pins to 1.0 and negative usage to 0.0.
        return (usedBytes.toDouble() / quotaBytes.toDouble()).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Normalize account plan labels for display. Exclusive maps to "exclusive";
     * an empty or active status ("active"/"ok"/"valid") maps to "standard"; any other
     * status is returned trimmed as-is. Callers localize via [planLabelKey].
     */
    fun planLabel(subStatus: String, exclusive: Boolean): String {
        // The exclusive flag wins regardless of subStatus.
        if (exclusive) return "exclusive"
        // Matching ignores case and surrounding spaces. A raw status that is literally "standard"
        // or "exclusive" also gets a plan key in planLabelKey.
        return when (subStatus.trim().lowercase()) {
            "active", "ok", "valid" -> "standard"
            "" -> "standard"
            else -> subStatus.trim()
        }
    }

    /**
     * i18n key for a [planLabel] code (`plan_std` / `plan_ex`); "" for an unknown/raw
     * label (which the caller shows verbatim).
     */
    fun planLabelKey(subStatus: String, exclusive: Boolean): String =
        when (planLabel(subStatus, exclusive)) {
            "standard" -> "acc.plan_std"
            "exclusive" -> "acc.plan_ex"
            else -> ""
        }
}
