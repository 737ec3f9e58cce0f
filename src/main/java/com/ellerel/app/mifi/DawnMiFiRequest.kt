package com.ellerel.app.mifi

/** One parsed HTTP request; header names are lower-cased by [DawnMiFiCodec]. */
data class DawnMiFiRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val body: String,
    val remoteHost: String,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}
