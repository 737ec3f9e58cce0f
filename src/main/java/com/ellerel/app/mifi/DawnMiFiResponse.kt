/*
 * Holds one API reply's status, body text, content type and extra headers. The factories build a
 * 200 JSON reply, a 200 HTML reply, or an error body from DawnMiFiErrors.
 */
package com.ellerel.app.mifi

data class DawnMiFiResponse(
    val code: Int,
    val json: String,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun ok(json: String) = DawnMiFiResponse(200, json)
        fun html(body: String) =
            DawnMiFiResponse(200, body, contentType = "text/html; charset=utf-8")
        fun err(code: Int, error: String) = DawnMiFiResponse(code, DawnMiFiErrors.body(code, error))
    }
}
