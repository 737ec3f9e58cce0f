package com.ellerel.app.tv

/**
 * Pure decision for the TV "open this URL" flow.
 *
 * Callers gather the URL string and a flag for whether the system can
 * open it. This function does not itself launch anything.
 */
object ExternalLinks {

    fun decide(url: String, handlerAvailable: Boolean): LinkOpenDecision {
        // The trimmed form is what gets launched or encoded; whitespace-only input is ignored.
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return LinkOpenDecision.Ignore
        return if (handlerAvailable) {
            LinkOpenDecision.Launch(trimmed)
        } else {
            // With no handler, the URL is shown as a QR code instead.
            LinkOpenDecision.ShowQr(trimmed)
        }
    }
}
