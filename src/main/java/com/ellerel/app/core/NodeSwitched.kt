/*
 * Turns the node_switched object of a status JSON into a NodeSwitched command, or null when that
 * object is absent or its seq is not positive. Scalar fields come through the SessionStatus
 * flexible getters and are trimmed, while array fields pass through strings.
 */
package com.ellerel.app.core

import org.json.JSONArray
import org.json.JSONObject

/** 换节点指令，解析自 JSON 的 node_switched 字段。 */
data class NodeSwitched(
    val seq: Long,
    val from: String = "",
    val to: String = "",
    val reason: String = "",
    val settings: NodeSwitchSettings? = null,
    val tunReadyRequired: Boolean = false,
) {
    companion object {
        fun parse(o: JSONObject): NodeSwitched? {
            val sw = o.opt("node_switched") as? JSONObject ?: return null
            val seq = SessionStatus.optLongFlexible(sw, "seq")
            // A non-positive seq discards the whole instruction, settings included.
            if (seq <= 0) return null
            // settings stays null unless the key holds a JSON object.
            val settings = (sw.opt("settings") as? JSONObject)?.let { s ->
                NodeSwitchSettings(
                    vip4 = SessionStatus.optStringFlexible(s, "vip4").trim(),
                    prefixLen = SessionStatus.optIntFlexible(s, "prefix_len"),
                    mtu = SessionStatus.optIntFlexible(s, "mtu"),
                    dns = strings(s.optJSONArray("dns")),
                    routesExcluded = strings(s.optJSONArray("routes_excluded")),
                )
            }
            return NodeSwitched(
                seq = seq,
                from = SessionStatus.optStringFlexible(sw, "from").trim(),
                to = SessionStatus.optStringFlexible(sw, "to").trim(),
                reason = SessionStatus.optStringFlexible(sw, "reason").trim(),
                settings = settings,
                tunReadyRequired = SessionStatus.optBoolFlexible(sw, "tun_ready_required"),
            )
        }

        private fun strings(a: JSONArray?): List<String> {
            if (a == null) return emptyList()
            val out = ArrayList<String>()
            for (i in 0 until a.length()) {
                val s = a.optString(i, "").trim()
                // Skips blank entries and the text null, which optString yields for a JSON null;
                // for example, [" a ", "", null] gives ["a"].
                if (s.isNotEmpty() && s != "null") out.add(s)
            }
            return out
        }
    }
}
