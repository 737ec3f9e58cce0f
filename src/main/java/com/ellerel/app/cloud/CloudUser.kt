/*
 * Builds a user record from an account JSON object and an optional usage object. Traffic quota and
 * usage come from TrafficFields.parse, and the other fields are read straight from the account
 * object. Optional flags become null when their key is absent, so callers can tell a missing value
 * from false.
 */
package com.ellerel.app.cloud

import org.json.JSONObject

data class CloudUser(
    val id: Int = 0,
    val username: String = "",
    val email: String? = null,
    val emailVerified: Boolean? = null,
    val needsEmailVerification: Boolean? = null,
    val vpnOk: Boolean? = null,
    val exclusive: Boolean? = null,
    val trafficQuotaBytes: Long? = null,
    val usedTotalBytes: Long = 0,
    val subStatus: String? = null,
    val subExpiresAt: Long? = null,
    /** マスターがクォータを返したか（false なら「不明」表示） */
    val quotaKnown: Boolean = false,
    /** マスターが used 系フィールドを返したか */
    val usedKnown: Boolean = false,
    /** グループ名（group_name）。未設定なら null */
    val planName: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject, usage: JSONObject? = null): CloudUser {
            // Traffic is parsed once, and its four results are copied into the quota, used and
            // known fields below.
            val traffic = TrafficFields.parse(o, usage)
            return CloudUser(
                id = o.optInt("id", 0),
                username = o.optString("username", ""),
                email = o.optString("email").takeIf { it.isNotBlank() && it != "null" },
                emailVerified = if (o.has("email_verified")) o.optBoolean("email_verified") else null,
                needsEmailVerification = if (o.has("needs_email_verification")) {
                    o.optBoolean("needs_email_verification")
                } else {
                    null
                },
                vpnOk = if (o.has("vpn_ok")) o.optBoolean("vpn_ok") else null,
                exclusive = if (o.has("exclusive")) o.optBoolean("exclusive") else null,
                trafficQuotaBytes = traffic.trafficQuotaBytes,
                usedTotalBytes = traffic.usedTotalBytes,
                quotaKnown = traffic.quotaKnown,
                usedKnown = traffic.usedKnown,
                planName = o.optString("group_name").takeIf { it.isNotBlank() && it != "null" },
                subStatus = o.optString("sub_status").takeIf { it.isNotBlank() && it != "null" },
                subExpiresAt = if (o.has("sub_expires_at") && !o.isNull("sub_expires_at")) {
                    o.optLong("sub_expires_at")
                } else {
                    null
                },
            )
        }
    }

}
