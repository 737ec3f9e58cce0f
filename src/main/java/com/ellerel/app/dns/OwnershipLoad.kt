package com.ellerel.app.dns

import org.json.JSONObject

/**
 * 加载 ownership 状态时的 country 判定：从 snapshot 字节与 rules 的 domainClassJson 中取出 country，
 * 并决定恢复后表应使用的区域。纯函数，无 Android 依赖。
 */
object OwnershipLoad {

    /** 无可用 snapshot 时使用的 country。 */
    const val FRESH_COUNTRY = "CN"

    /**
     * snapshot 字节所承载的 country，规范化为大写。
     * v1 → CN；v2 → 其尾部 country；其它版本或无效 snapshot → CN。
     */
    fun snapshotCountry(bytes: ByteArray?): String {
        // Needs the 4-byte "QVDO" magic plus the version byte at offset 4.
        if (bytes == null || bytes.size < 6 || !isQvdo(bytes)) return FRESH_COUNTRY
        val version = bytes[4].toInt() and 0xFF
        return when (version) {
            1 -> FRESH_COUNTRY
            2 -> v2Country(bytes)
            else -> FRESH_COUNTRY
        }
    }

    /**
     * 恢复后表应使用的 country：snapshot 无效时为 [FRESH_COUNTRY]，否则取 rules 的 country。
     */
    fun tableCountryAfterRestore(snapshot: ByteArray?, rulesCountry: String): String {
        if (snapshot == null || snapshot.size < 4 || !isQvdo(snapshot)) return FRESH_COUNTRY
        val live = usable(rulesCountry)
        // Both branches yield live, so the result is the rules country. A blank or AUTO rules
        // country gives "".
        return if (snapshotCountry(snapshot) == live) snapshotCountry(snapshot) else live
    }

    /**
     * 当前区域非空且与表的 country 不同时为 true，即须调用 setRegion。
     * 空当前区域是无操作。
     */
    fun needsSetRegion(tableCountry: String, currentCountry: String): Boolean {
        val current = usable(currentCountry)
        // For example, table "cn" with current "CN" gives false, and current "auto" gives false.
        return current.isNotEmpty() && usable(tableCountry) != current
    }

    /** 规则文件缺失时的处理：仅当前区域为 CN 时沿用打包的 CN 规则。 */
    fun whenRulesMissing(currentCountry: String): RulesMiss {
        return RulesMiss(bundledCountry(currentCountry), false, false)
    }

    /** 从 domainClassJson 读取 `country`；为空或解析失败时返回 ""。 */
    fun rulesCountry(domainClassJson: String?): String {
        if (domainClassJson.isNullOrBlank()) return ""
        return try {
            // A missing key gives ""; "auto" is also normalised to "".
            usable(JSONObject(domainClassJson).optString("country"))
        } catch (_: Exception) {
            ""
        }
    }

    /** 当前区域为 CN 时返回打包规则的 country，否则 null。 */
    fun bundledCountry(country: String): String? = when (usable(country)) {
        FRESH_COUNTRY -> FRESH_COUNTRY
        else -> null
    }

    /** v2 country：cc_len 在 offset 6，其 ASCII 字节在 7 起；长度为 0 或越界时返回 ""。 */
    private fun v2Country(bytes: ByteArray): String {
        if (bytes.size < 7) return ""
        val len = bytes[6].toInt() and 0xFF
        if (len == 0) return ""
        // For example, len 2 reads bytes 7..8 and requires size ≥ 9.
        val end = len + 7
        if (bytes.size < end) return ""
        return usable(String(bytes.copyOfRange(7, end), Charsets.US_ASCII))
    }

    /**
     * Trims and uppercases. Blank input or AUTO becomes "".
     */
    private fun usable(raw: String?): String =
        raw?.trim()?.uppercase().orEmpty().takeIf { it.isNotEmpty() && it != "AUTO" }.orEmpty()

    private fun isQvdo(b: ByteArray): Boolean =
        b.size >= 4 && b[0] == 'Q'.code.toByte() && b[1] == 'V'.code.toByte() &&
            b[2] == 'D'.code.toByte() && b[3] == 'O'.code.toByte()
}
