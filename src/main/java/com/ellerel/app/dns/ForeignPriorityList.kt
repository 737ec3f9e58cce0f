package com.ellerel.app.dns

import android.util.Log

/**
 * Lista domen foreign-first (pole profilu `foreign_first_domains`, merge z
 * built-inem) + throttlowany log trafień.
 *
 * Domena pasuje, gdy jest rootem albo jego subdomeną i nie leży pod żadnym
 * wyjątkiem (wyjątki wygrywają z rootami).
 */
object ForeignPriorityList {

    // Wbudowane rooty; wpisy z pola profilu są do nich dołączane.
    val BUILTIN_ROOTS = listOf(
        "apple.com", "itunes.com", "idms-apple.com", "apple-cloudkit.com", "icloud.com",
    )

    val BUILTIN_EXCEPTIONS = listOf(
        "mzstatic.com", "cdn-apple.com", "aaplimg.com", "swcdn.apple.com",
        "swscan.apple.com", "mesu.apple.com", "appldnld.apple.com",
        "osxapps.itunes.apple.com",
    )

    // Nazwy pól profilu z rootami i wyjątkami.
    const val PROFILE_FIELD = "foreign_first_domains"
    const val PROFILE_EXCEPTIONS_FIELD = "foreign_first_exceptions"

    @Volatile private var roots: List<String> = BUILTIN_ROOTS
    @Volatile private var exceptions: List<String> = BUILTIN_EXCEPTIONS

    /** Nadpisanie listy z profilu (merge z built-inem; puste = wbudowane). */
    fun setServer(serverRoots: List<String>, serverExceptions: List<String> = emptyList()) {
        roots = merge(BUILTIN_ROOTS, serverRoots)
        exceptions = merge(BUILTIN_EXCEPTIONS, serverExceptions)
    }

    fun roots(): List<String> = roots
    fun exceptions(): List<String> = exceptions

    /** Trafienie na domyślnej (ustawionej) liście. */
    fun matches(name: String?): Boolean = matches(name, roots, exceptions)

    /** Czysty match dla przekazanej listy (testowalny; domena w root i nie w exc). */
    fun matches(name: String?, roots: List<String>, exceptions: List<String>): Boolean {
        val n = normalize(name ?: return false)
        if (n.isEmpty()) return false
        // Exceptions are checked first, so "swcdn.apple.com" and its subdomains miss even though
        // they sit under the root "apple.com".
        if (exceptions.any { under(n, it) }) return false
        return roots.any { under(n, it) }
    }

    // Throttling logu per-ścieżka.
    const val LOG_EVERY_MS = 10_000L
    const val LOG_TAG = "apple_tunnel"
    private val lastLog = HashMap<String, Long>()

    /** Zaloguj trafienie listy raz na [LOG_EVERY_MS] dla danej ścieżki. */
    fun logHit(
        name: String,
        path: String,
        now: Long = System.currentTimeMillis(),
        log: (String) -> Unit = { runCatching { Log.i(LOG_TAG, it) } },
    ): Boolean {
        // The check and the update happen under one lock, so two threads hitting the same path
        // cannot both log. The log call itself runs outside the lock.
        val due = synchronized(lastLog) {
            val prev = lastLog[path]
            // With prev = 1 000, a hit at 10 999 is skipped and one at 11 000 is logged.
            if (prev == null || now - prev >= LOG_EVERY_MS) {
                lastLog[path] = now
                true
            } else {
                false
            }
        }
        if (due) log("$LOG_TAG path=$path name=${normalize(name)}")
        return due
    }

    // testy
    internal fun resetForTest() {
        roots = BUILTIN_ROOTS
        exceptions = BUILTIN_EXCEPTIONS
        synchronized(lastLog) { lastLog.clear() }
    }

    /**
     * A match needs a dot boundary: "x.apple.com" and "apple.com" both hit "apple.com", but
     * "notapple.com" does not.
     */
    private fun under(n: String, root: String): Boolean = n == root || n.endsWith(".$root")

    private fun normalize(s: String): String = s.trim().trimEnd('.').lowercase(java.util.Locale.US)

    /**
     * Entries without a dot, such as a bare "com", are dropped. Duplicates keep their first
     * position, with built-ins first.
     */
    private fun merge(a: List<String>, b: List<String>): List<String> =
        (a + b).map { normalize(it) }.filter { it.isNotEmpty() && it.contains('.') }.distinct()
}
