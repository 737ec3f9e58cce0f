/*
 * Turns raw connection-failure text into a Mapped record holding the UI message, a copy key, an
 * auth code, an APP_CLOSE code and a fatal flag. map tries an "AUTH_FAIL:<digits>" code first,
 * then an APP_CLOSE number or tag, then known message fragments. If none match, it returns the
 * trimmed text as a non-fatal message. isFatal only reads the fatal flag that map produces, while
 * localize hands the text to StatusCopy.localizeKey without using map.
 */
package com.ellerel.app.core

import com.ellerel.app.i18n.StatusCopy

/**
 * `AUTH_FAIL:` / APP_CLOSE 文本 → UI 文案与是否致命重连。
 * 401 账户错、402 流量满、426 客户端版本过低、425 版本高、503 临时关。
 */
object AuthFailUi {
    const val MSG_BAD_AUTH = "帐户和密码不正确"
    const val MSG_QUOTA = "流量已用完，请升级到VIP或更高级的帐户"
    const val MSG_SERVER_CLOSED = "服务器临时关闭"
    const val MSG_BAD_REQUEST = "登录请求已过期或格式无效，请重试"
    const val MSG_RATE_LIMITED = "登录失败次数过多，请稍后再试"
    const val MSG_VERSION_HIGH = "客户端版本不受此服务器支持"
    const val MSG_VERSION_LOW = "客户端版本过低，请升级后再连接"
    const val MSG_OTHER = "其他原因"

    data class Mapped(
        val message: String,
        /** 文案键，可为空 */
        val key: String? = null,
        val authCode: Int? = null,
        val appClose: Int? = null,
        val fatal: Boolean = false,
    )

    /** 把原始错误文本映射为 [Mapped] */
    fun map(raw: String): Mapped {
        /**
         * Blank input yields an empty, non-fatal message with no key or codes.
         */
        if (raw.isBlank()) return Mapped("")
        val s = raw.trim()
        /**
         * The auth code takes priority, so "AUTH_FAIL:402 (code 0)" maps to quota and is fatal
         * rather than to a peer close.
         */
        parseAuthFailCode(s)?.let { code ->
            return fromAuthCode(code, s)
        }
        parseAppClose(s)?.let { code ->
            return fromAppClose(code, s)
        }
        /**
         * Fragment matching runs only when neither parser found a code. Branches are tested top to
         * bottom, so text containing both the bad-auth and quota phrases maps to 401.
         */
        return when {
            s.contains(MSG_BAD_AUTH) || s.contains("帐号或密码不正确") ->
                Mapped(MSG_BAD_AUTH, "auth.fail_bad", 401, 1, true)
            s.contains(MSG_QUOTA) || s.contains("本月流量") || s.contains("vpn_ok=false") ->
                Mapped(MSG_QUOTA, "auth.fail_quota", 402, 2, true)
            s.contains(MSG_SERVER_CLOSED) ->
                Mapped(MSG_SERVER_CLOSED, "auth.fail_closed", 503, 3, true)
            s.contains("客户端版本过低") ->
                Mapped(MSG_VERSION_LOW, "auth.fail_version_low", 426, 4, true)
            s.contains("客户端版本不受") ->
                Mapped(MSG_VERSION_HIGH, "auth.fail_version_high", 425, 4, true)
            s.contains("登录失败次数过多") ->
                Mapped(MSG_RATE_LIMITED, "auth.fail_rate", 429, 4, true)
            s.contains("closed by peer: 0") || s.contains("closed by peer:0") ->
                Mapped("$MSG_OTHER（连接被对端关闭）", "auth.fail_peer", null, 0, false)
            else -> Mapped(s, null, null, null, false)
        }
    }

    fun localize(raw: String): String = StatusCopy.localizeKey(raw)

    fun isFatal(raw: String): Boolean = map(raw).fatal

    /**
     * Each listed code gets fixed copy, and 405 is the only listed code that is not fatal.
     * Unlisted codes keep the trimmed original text as the message, with appClose 4.
     */
    private fun fromAuthCode(code: Int, fallback: String): Mapped = when (code) {
        400 -> Mapped(MSG_BAD_REQUEST, "auth.fail_bad_req", 400, 4, true)
        401 -> Mapped(MSG_BAD_AUTH, "auth.fail_bad", 401, 1, true)
        402 -> Mapped(MSG_QUOTA, "auth.fail_quota", 402, 2, true)
        405 -> Mapped(MSG_OTHER, "auth.fail_other", 405, 4, false)
        425 -> Mapped(MSG_VERSION_HIGH, "auth.fail_version_high", 425, 4, true)
        426 -> Mapped(MSG_VERSION_LOW, "auth.fail_version_low", 426, 4, true)
        429 -> Mapped(MSG_RATE_LIMITED, "auth.fail_rate", 429, 4, true)
        503 -> Mapped(MSG_SERVER_CLOSED, "auth.fail_closed", 503, 3, true)
        else -> Mapped(fallback, null, code, 4, code in setOf(400, 401, 402, 425, 426, 429, 503))
    }

    /**
     * APP_CLOSE values 1 to 3 carry the same auth codes as their AUTH_FAIL counterparts, and 0 and
     * 4 are non-fatal. Any other value falls back to the original text with no key or codes.
     */
    private fun fromAppClose(code: Int, fallback: String): Mapped = when (code) {
        0 -> Mapped("$MSG_OTHER（连接被对端关闭）", "auth.fail_peer", null, 0, false)
        1 -> Mapped(MSG_BAD_AUTH, "auth.fail_bad", 401, 1, true)
        2 -> Mapped(MSG_QUOTA, "auth.fail_quota", 402, 2, true)
        3 -> Mapped(MSG_SERVER_CLOSED, "auth.fail_closed", 503, 3, true)
        4 -> Mapped(MSG_OTHER, "auth.fail_other", null, 4, false)
        else -> Mapped(fallback)
    }

    private fun parseAuthFailCode(s: String): Int? {
        val idx = s.indexOf("AUTH_FAIL:")
        if (idx < 0) return null
        val tail = s.substring(idx + "AUTH_FAIL:".length)
        // Only digits directly after the colon count. "AUTH_FAIL: 401" has a space there, so
        // digits is empty, the result is null, and map moves on to the later parsers.
        val digits = tail.takeWhile { it.isDigit() }
        return digits.toIntOrNull()
    }

    private fun parseAppClose(s: String): Int? {
        // A "(code N)" match wins over "closed by peer: N". If the number overflows Int,
        // toIntOrNull gives null and the function returns at once, without trying the tag lookup.
        Regex("""\(code\s+(\d+)\)""").find(s)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""closed by peer:\s*(\d+)""").find(s)?.let { return it.groupValues[1].toIntOrNull() }
        // Without the marker, substringAfter returns the whole string, so its first word becomes
        // the tag: "quota exceeded" gives 2. "closed by peer: (bad_auth)," trims to "bad_auth" and
        // gives 1.
        val tag = s.substringAfter("closed by peer:", s).trim().split(Regex("\\s+")).firstOrNull()
            ?.trim('(', ')', ',', '.')
            ?.lowercase()
        return when (tag) {
            "bad_auth" -> 1
            "quota" -> 2
            "server_closed" -> 3
            "other" -> 4
            else -> null
        }
    }
}
