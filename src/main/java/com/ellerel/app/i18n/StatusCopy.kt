/*
 * Turns status and disconnect-reason strings into language keys, and then into text for an
 * AppLanguage. Strings that start with "key:" are kept or decoded, and their pipe-separated
 * arguments are substituted into the translated template. Any other string goes through mapToKey,
 * which tries an exact table, AuthFailUi, prefix and substring rules, and finally a check for
 * key-shaped text. If nothing matches, text containing CJK characters falls back to a key guessed
 * from the connection phase or its words, and other text is returned unchanged.
 */
package com.ellerel.app.i18n

import com.ellerel.app.core.AuthFailUi

/**
 * Holds no mutable state; every function works only on its arguments, the EXACT table and the CJK
 * regex.
 */
object StatusCopy {
    /**
     * Marks a string as an encoded key, not display text; every entry point checks for it first.
     */
    private const val KEY_PREFIX = "key:"

    /**
     * Produces the form that decodeKey reads back: encode("x.y", "wifi") gives "key:x.y|wifi".
     * Arguments must not contain "|", because decodeKey splits on it.
     */
    fun encode(key: String, vararg args: String): String {
        if (args.isEmpty()) return KEY_PREFIX + key
        return KEY_PREFIX + key + "|" + args.joinToString("|")
    }

    /**
     * One code point in U+4E00–U+9FFF is enough for a match; null gives false.
     */
    fun containsCjk(s: String?): Boolean =
        s != null && CJK.containsMatchIn(s)

    /** 空串、state.idle 或各语言的“未连接”文案视为空闲 */
    fun isIdleToken(s: String?): Boolean {
        val t = s?.trim().orEmpty()
        if (t.isEmpty()) return true
        // For the encoded form, only the part before the first "|" is compared, so
        // "key:state.idle|x" still counts as idle.
        val k = if (t.startsWith(KEY_PREFIX)) t.removePrefix(KEY_PREFIX).substringBefore('|') else t
        if (k == "state.idle") return true
        return when (k) {
            "未连接", "Not connected",
            "Не подключено", "غير متصل" -> true
            else -> false
        }
    }

    /** 断开原因统一映射为语言key；空闲或无法映射的中文记为 key:vpn.disconnected */
    fun disconnectReason(raw: String?): String {
        val r = raw?.trim().orEmpty()
        // Null, blank and idle input all become the encoded vpn.disconnected.
        if (isIdleToken(r)) return encode("vpn.disconnected")
        if (r.startsWith(KEY_PREFIX)) {
            val k = r.removePrefix(KEY_PREFIX).substringBefore('|')
            if (isIdleToken(k)) return encode("vpn.disconnected")
            // Other encoded keys pass through unchanged, with their arguments.
            return r
        }
        // Mapped keys are returned without the "key:" prefix; localize can still turn them into
        // text through mapToKey.
        mapToKey(r)?.let { k ->
            if (isIdleToken(k)) return encode("vpn.disconnected")
            return k
        }
        // Unmapped CJK text is replaced by vpn.disconnected, while non-CJK text such as an English
        // server message is kept.
        if (containsCjk(r)) return encode("vpn.disconnected")
        return r
    }

    fun localizeReason(raw: String?, lang: AppLanguage): String =
        localize(disconnectReason(raw), lang)

    /** localizeKey 已走 mapToKey；CJK 兜底用原 phase（勿用已映射的 state.* 再猜状态） */
    fun localizeKey(raw: String?, phase: String? = null): String {
        // Returns a key or the raw text, not translated text; encoded input is kept whole,
        // arguments included.
        if (raw.isNullOrBlank()) return ""
        val trimmed = raw.trim()
        if (trimmed.startsWith(KEY_PREFIX)) return trimmed
        mapToKey(trimmed)?.let { return it }
        // phase matters only here, for CJK text that mapToKey could not place.
        if (containsCjk(trimmed)) return fallbackKey(phase, trimmed)
        return trimmed
    }

    fun localize(raw: String?, lang: AppLanguage, phase: String? = null): String {
        if (raw.isNullOrBlank()) return ""
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith(KEY_PREFIX) -> decodeKey(trimmed.removePrefix(KEY_PREFIX), lang)
            else -> {
                // The let returns from localize at once; the elvis branch runs only when mapToKey
                // returns null. Example: "已连接" → state.connected → lang.t("state.connected").
                mapToKey(trimmed)?.let { key -> return formatKey(key, emptyList(), lang) }
                    ?: if (containsCjk(trimmed)) {
                        formatKey(fallbackKey(phase, trimmed), emptyList(), lang)
                    } else {
                        trimmed
                    }
            }
        }
    }

    /** 已知中文短语 / 鉴权映射 / 子串规则 → 语言key */
    private fun mapToKey(s: String): String? {
        EXACT[s]?.let { return it }
        // The AuthFailUi result counts only when its key is non-blank and differs from the input.
        val mk = AuthFailUi.map(s).key
        if (!mk.isNullOrBlank() && mk != s) return mk
        if (s.startsWith("会话从 active→") || s.startsWith("会话从 active")) {
            return "vpn.session_end"
        }
        if (s.startsWith("网络变化（") && s.contains("正在重连")) {
            return "life.reconnecting"
        }
        if (s.contains("（连接被对端关闭）") || s.contains("其他原因")) {
            EXACT[s]?.let { return it }
            return "auth.fail_peer"
        }
        // Key-shaped strings count as keys themselves; null tells callers to use the CJK fallback
        // or keep the text.
        if (looksLikeKey(s)) return s
        return null
    }

    /** CJK 兜底按连接阶段/原文猜 key */
    fun fallbackKey(phase: String?, raw: String): String =
        when (phase?.trim()?.lowercase()) {
            "active", "connected" -> "state.connected"
            "reconnecting" -> "state.reconnecting"
            "connecting", "handshaking" -> "conn.connecting"
            "disconnecting" -> "home.disconnecting"
            "idle" -> "state.idle"
            "error" -> "state.error"
            else -> when {
                // Used only when phase is null or unknown. The rules run in order and the first
                // match wins, so raw text containing both "重连" and "断开" gives state.reconnecting.
                raw.contains("重连") || raw.contains("网络变化") ->
                    "state.reconnecting"
                raw.contains("断开") ->
                    "home.disconnecting"
                raw.contains("已连接") && !raw.contains("未连接") ->
                    "state.connected"
                raw.contains("连接") ->
                    "conn.connecting"
                else -> "state.error"
            }
        }

    /** 含“重连”/reconnect、key:vpn.* 或重连类 key 时视为重连语义 */
    fun looksLikeReconnect(message: String): Boolean {
        val t = message.trim()
        // "reconnect" is matched case-insensitively, and every "key:vpn." string counts, including
        // the key:vpn.disconnected produced by disconnectReason.
        if (t.contains("重连") || t.contains("reconnect", ignoreCase = true)) return true
        if (t.startsWith("key:vpn.")) return true
        return t == "vpn.reconnecting" || t == "life.reconnecting" ||
            t == "vpn.handoff" || t == "vpn.wake"
    }

    private fun decodeKey(body: String, lang: AppLanguage): String {
        // For "home.x|cell", the key is home.x and the single argument becomes
        // lang.t("media.cell").
        val parts = body.split('|')
        val key = parts.firstOrNull().orEmpty()
        val args = parts.drop(1).map { localizeMedia(it, lang) }
        return formatKey(key, args, lang)
    }

    private fun formatKey(key: String, args: List<String>, lang: AppLanguage): String {
        var out = lang.t(key)
        args.forEachIndexed { i, a ->
            val idx = i + 1
            // An argument first fills its own "%n$s" and then every remaining "%s", so with plain
            // "%s" placeholders the first argument fills them all.
            out = out.replace("%$idx\$s", a).replace("%s", a)
        }
        return out
    }

    /**
     * Only these three tokens are translated; "wifi" gets fixed text with a non-breaking hyphen in
     * every language.
     */
    private fun localizeMedia(token: String, lang: AppLanguage): String = when (token) {
        "cell" -> lang.t("media.cell")
        "eth" -> lang.t("media.eth")
        "wifi" -> "Wi\u2011Fi"
        else -> token
    }

    /**
     * "vpn.wake" passes, but "vpn wake" and any string without one of the listed prefixes do not.
     */
    private fun looksLikeKey(s: String): Boolean =
        !s.contains(' ') && !s.contains('\n') && (
            s.startsWith("state.") || s.startsWith("home.") || s.startsWith("conn.") ||
                s.startsWith("vpn.") || s.startsWith("err.") || s.startsWith("auth.") ||
                s.startsWith("acc.") || s.startsWith("srv.") || s.startsWith("share.") ||
                s.startsWith("life.")
            )

    /** 中文精确匹配；子串规则见 mapToKey */
    private val EXACT: Map<String, String> = mapOf(
        "未连接" to "state.idle",
        "连接中" to "conn.connecting",
        "连接中…" to "conn.connecting",
        "连接中..." to "conn.connecting",
        "已连接" to "state.connected",
        "重连中" to "state.reconnecting",
        "重连中…" to "home.reconnecting_sub",
        "错误" to "state.error",
        "正在断开…" to "home.disconnecting",
        "断开中…" to "conn.disconnecting",
        "断开" to "vpn.disconnect",
        "用户断开" to "vpn.user_disconnect",
        "系统 VPN 已断开" to "vpn.sys_dropped",
        "系统原因" to "home.sys_reason",
        "正在建立连接…" to "home.handshaking",
        "正在连接…" to "home.connecting_sub",
        "连接失败" to "home.failed",
        "轻触圆钮连接" to "home.tap_circle",
        "重新协商…" to "home.reasserting",
        "虚空 VPN（未连服务器）" to "home.void_on",
        "已连接：切网将自动重连" to "vpn.reconnect_on",
        "已连接：自动重连已关" to "vpn.reconnect_off",
        "网络断开，等待恢复后重连…" to "vpn.wait_uplink",
        "网络恢复，正在重连…" to "vpn.wake",
        "网络变化，正在重连…" to "life.reconnecting",
        "登录已失效，请重新登录" to "err.session_expired",
        "邮箱未验证" to "err.email_unverified",
        "网络错误" to "err.network",
        "验证响应缺少用户" to "err.verify_no_user",
        "me 响应缺少用户" to "err.me_no_user",
        "登录响应缺少 token" to "err.login_no_token",
        "登录响应缺少用户" to "err.login_no_user",
        "IP 表格式无效" to "err.split_ip_bad",
        "IP 表格式无效（无 CIDR）" to "err.split_ip_bad",
        "IP 表不可用" to "err.split_ip_unavailable",
        "帐户和密码不正确" to "auth.fail_bad",
        "流量已用完，请升级到VIP或更高级的帐户" to "auth.fail_quota",
        "服务器临时关闭" to "auth.fail_closed",
        "其他原因" to "auth.fail_other",
        "客户端版本过低，请升级后再连接" to "auth.fail_version_low",
        "客户端版本不受此服务器支持" to "auth.fail_version_high",
        "登录失败次数过多，请稍后再试" to "auth.fail_rate",
        "登录请求已过期或格式无效，请重试" to "auth.fail_bad_req",
        "invalid credentials" to "acc.del_bad_pw",
        "user not found" to "acc.del_not_found",
        "username required" to "acc.del_need",
        "username does not match session" to "acc.del_mismatch",
    )

    /**
     * Covers only the basic CJK Unified Ideographs block; kana and the extension blocks do not
     * match.
     */
    private val CJK = Regex("[\\u4e00-\\u9fff]")
}
