/*
 * Builds the API and browser addresses for the privacy and terms pages. The language code is
 * clamped by AppLanguage.legalLang, percent-encoded and added as a lang query. The base is cleaned
 * by PortalConfig.sanitize. pickBrowserUrl prefers an address from the API over a built one, and
 * parseDoc maps the API's JSON into a PrivacyDoc.
 */
package com.ellerel.app.cloud

import com.ellerel.app.i18n.AppLanguage
import org.json.JSONObject

object LegalPortal {
    fun portalLang(lang: AppLanguage): String = clampLang(lang.code)

    /** クエリへ埋め込む前に言語コードを法務ページ用の言語へ丸める */
    fun clampLang(raw: String): String = AppLanguage.legalLang(raw)

    /** `?lang=` 用の最小 percent-エンコード（UTF-8 バイト単位） */
    fun encodeLang(raw: String): String {
        val clean = raw.trim()
        val sb = StringBuilder(clean.length)
        for (b in clean.toByteArray(Charsets.UTF_8)) {
            // The mask turns the signed byte into 0 to 255.
            val u = b.toInt() and 0xFF
            val ch = u.toChar()
            // The ASCII test is needed because bytes from 0x80 up become Latin-1 characters, some
            // of which count as letters. For example, "é" encodes as "%C3%A9" and a space as
            // "%20".
            if (u < 0x80 && (ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == '.')) {
                sb.append(ch)
            } else {
                sb.append('%')
                // Writes the high nibble, then the low nibble, as uppercase hex.
                sb.append("0123456789ABCDEF"[u shr 4])
                sb.append("0123456789ABCDEF"[u and 0xF])
            }
        }
        return sb.toString()
    }

    fun apiPath(kind: LegalKind, lang: AppLanguage): String {
        val l = encodeLang(portalLang(lang))
        // For example, Terms with a clamped code of "en" gives "/api/public/terms?lang=en".
        return "/api/public/${kind.apiSlug}?lang=$l"
    }

    fun apiUrl(base: String, kind: LegalKind, lang: AppLanguage): String =
        PortalConfig.sanitize(base) + apiPath(kind, lang)

    /** ポータルのブラウザ表示用 URL（lang クエリ付き）。 */
    fun browserUrl(base: String, kind: LegalKind, lang: AppLanguage): String {
        val l = encodeLang(portalLang(lang))
        // The lang query comes after '#', so it is part of the fragment that the page reads, not
        // something sent to the server.
        return "${PortalConfig.sanitize(base)}/#/${kind.hashSlug}?lang=$l"
    }

    /**
     * Unlike the URLs, this value is not percent-encoded.
     */
    fun acceptLanguage(lang: AppLanguage): String = portalLang(lang)

    /**
     * API が返した URL がクリーンな http(s) URL ならそれを優先し、
     * そうでなければ（改行・空白を含む等）ブラウザ URL を組み立てて返す。
     */
    fun pickBrowserUrl(apiUrl: String?, base: String, kind: LegalKind, lang: AppLanguage): String {
        val u = apiUrl?.trim().orEmpty()
        return if (isCleanHttpUrl(u)) u else browserUrl(base, kind, lang)
    }

    fun isCleanHttpUrl(raw: String): Boolean {
        val u = raw.trim()
        if (u.isEmpty()) return false
        if (!u.startsWith("https://") && !u.startsWith("http://")) return false
        return !u.contains('\n') && !u.contains('\r') && !u.contains(' ')
    }

    fun parseDoc(o: JSONObject): PrivacyDoc = PrivacyDoc(
        version = o.optString("version", "").trim(),
        title = o.optString("title", "").trim(),
        summary = o.optString("summary", "").trim(),
        body = o.optString("body", o.optString("summary", "")).trim(),
        url = o.optString("url").takeIf { it.isNotBlank() && it != "null" },
        lang = o.optString("lang", "").trim(),
    )
}
