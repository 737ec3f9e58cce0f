package com.ellerel.app.cloud

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest

/**
 * One blocking HTTP exchange with the portal (call it off the main thread). 4xx/5xx replies are
 * returned with their body rather than thrown; connect failures are reworded so that
 * [PortalConfig.isUnreachable] recognises them.
 */
internal object PortalHttp {

    /** Status [code], body as UTF-8 [text], and [sha] = SHA-256 hex of the raw body bytes. */
    data class Reply(val code: Int, val text: String, val sha: String)

    fun exchange(
        url: URL,
        method: String,
        body: String?,
        headers: Map<String, String>,
        timeoutSeconds: Int,
    ): Reply {
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutSeconds * 1000
            conn.readTimeout = timeoutSeconds * 1000
            conn.instanceFollowRedirects = true
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                val bytes = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
                return Reply(code, String(bytes, Charsets.UTF_8), sha256Hex(bytes))
            } catch (e: UnknownHostException) {
                throw IOException("Unable to resolve host \"${url.host}\": ${e.message}", e)
            } catch (e: ConnectException) {
                throw IOException("failed to connect to ${url.host} (port ${url.port}): ECONNREFUSED (${e.message})", e)
            } catch (e: NoRouteToHostException) {
                throw IOException("failed to connect to ${url.host} (port ${url.port}): unreachable (${e.message})", e)
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
