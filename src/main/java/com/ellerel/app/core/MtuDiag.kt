/*
 * Parses the engine's MTU and path-probe JSON into a single line of key=value pairs. It returns an
 * empty string when the text is not a JSON object or carries none of the five fields.
 */
package com.ellerel.app.core

import org.json.JSONObject

/** 解析 engine MTU/分片探测 JSON，生成单行诊断文本。 */
object MtuDiag {

    /** @return 空串表示无有效 MTU 字段 */
    fun line(json: String): String {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return ""
        // One present field is enough to print the line.
        if (!o.has("effective_mtu") && !o.has("path_mtu_max_ok") && !o.has("path_mtu_suspect") &&
            !o.has("path_mtu_probe_state") && !o.has("ipv6_dropped")
        ) return ""
        // Absent fields print as the opt defaults: 0, false or an empty string.
        val eff = o.optLong("effective_mtu")
        val maxOk = o.optLong("path_mtu_max_ok")
        val sus = o.optBoolean("path_mtu_suspect")
        val st = o.optString("path_mtu_probe_state")
        val drop6 = o.optLong("ipv6_dropped")
        return "effective_mtu=$eff path_mtu_max_ok=$maxOk path_mtu_suspect=$sus " +
            "path_mtu_probe_state=$st ipv6_dropped=$drop6"
    }
}
