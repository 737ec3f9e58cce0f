package com.ellerel.app.i18n

/** Keep dynamic LTR tokens stable inside RTL paragraphs. */
object BidiSegments {
    /**
     * Unicode first-strong isolate and its closing pop.
     */
    private const val FSI = "\u2068"
    private const val PDI = "\u2069"

    fun isolate(segment: String): String = FSI + segment + PDI

    /**
     * Blank parts are dropped, so separators never double.
     */
    fun join(parts: List<String>, sep: String = " · "): String =
        parts.filter { it.isNotBlank() }.joinToString(sep) { isolate(it) }
}
