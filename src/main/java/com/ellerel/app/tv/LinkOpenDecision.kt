/*
 * Result of ExternalLinks.decide: launch the URL, show it as a QR code, or ignore blank input.
 */
package com.ellerel.app.tv

sealed class LinkOpenDecision {
    data class Launch(val url: String) : LinkOpenDecision()
    data class ShowQr(val url: String) : LinkOpenDecision()
    data object Ignore : LinkOpenDecision()
}
