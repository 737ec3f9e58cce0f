package com.ellerel.app.core

import java.util.Locale

/**
 * Mode strings are trimmed and lowercased before matching. forStatus calls core only when
 * sessionSplit is null.
 */
object TunnelMode {
    const val FULL = "full"   // 全局：所有流量走隧道
    const val SPLIT = "split" // 分流

    /** Maps the routeSplit flag → "split"/"full". */
    fun fromRouteSplit(routeSplit: Boolean): String = if (routeSplit) SPLIT else FULL

    /** Inverse of [fromRouteSplit]: "split" → true, "full" → false, unknown/null → null. */
    fun toRouteSplit(mode: String?): Boolean? = when (mode?.trim()?.lowercase()) {
        "split" -> true
        "full" -> false
        else -> null
    }

    /**
     * fromRegion is true only when no saved choice existed, and ask can be true only in that case.
     */
    data class Initial(
        val routeSplit: Boolean,
        val fromRegion: Boolean,
        val ask: Boolean,
    )

    /**
     * A saved choice wins; otherwise the region default is used (split when unknown), and
     * the user is asked only on a fresh install that was never asked and is not a TV or MiFi.
     */
    fun initial(
        savedRouteSplit: Boolean?,
        priorInstall: Boolean,
        asked: Boolean,
        regionDefault: String?,
        television: Boolean,
        mifi: Boolean,
    ): Initial {
        if (savedRouteSplit != null) return Initial(savedRouteSplit, false, false)
        /**
         * A null or unrecognized region default falls back to split, the same fallback forStatus
         * uses.
         */
        val regional = toRouteSplit(regionDefault) ?: true
        return Initial(regional, true, !priorInstall && !asked && !(television || mifi))
    }

    /** Session flag first, then the core's reported mode if recognized, else "split". */
    fun forStatus(sessionSplit: Boolean?, core: () -> String?): String =
        sessionSplit?.let(::fromRouteSplit)
            ?: core()?.trim()?.lowercase()?.takeIf { it == SPLIT || it == FULL }
            ?: SPLIT
}
