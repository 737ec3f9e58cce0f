package com.ellerel.app.mifi

import org.json.JSONObject

/** The one JSON error envelope of the management API: `{"ok":false,"code":..,"error":..,"message":..}`. */
object DawnMiFiErrors {
    fun body(code: Int, error: String): String = body(code, error, error)

    fun body(code: Int, error: String, message: String): String = JSONObject()
        .put("ok", false).put("code", code).put("error", error).put("message", message)
        .toString()

    /** Success replies pass unchanged; an error reply without the envelope is wrapped in it. */
    fun normalize(res: DawnMiFiResponse): DawnMiFiResponse {
        if (res.code < 400) return res
        val obj = runCatching { JSONObject(res.json) }.getOrNull()
        if (obj != null && obj.has("error") && obj.has("code")) return res
        val error = obj?.optString("error").orEmpty().ifBlank { "http_${res.code}" }
        val message = obj?.optString("message").orEmpty().ifBlank { error }
        return res.copy(json = body(res.code, error, message), contentType = "application/json; charset=utf-8")
    }
}
