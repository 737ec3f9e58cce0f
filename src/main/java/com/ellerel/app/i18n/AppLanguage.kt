/*
 * Maps raw locale tags or stored preference strings onto the three supported UI languages, folding
 * Chinese and unrecognised input to English or to following the system. parse is the core: it
 * trims the input, rejects Chinese codes, matches exact tags, then matches the base before '-' or
 * '_'. fromCode, normalizeStored, legalLang and fromSystem wrap parse with their own fallbacks,
 * and resolve combines a stored override with the device locale.
 */
package com.ellerel.app.i18n

import java.util.Locale

enum class AppLanguage(val code: String) {
    En("en"),
    Ru("ru"),
    Ar("ar"),
    ;

    val nativeLabel: String
        get() = when (this) {
            En -> "English"
            Ru -> "Русский"
            Ar -> "العربية"
        }

    val regionHint: String
        get() = when (this) {
            En -> "Global"
            Ru -> "Россия"
            Ar -> "الخليج · السعودية"
        }

    /** Used in language picker: "العربية  ·  الخليج · السعودية". */
    val pickerLabel: String
        get() = "$nativeLabel  ·  $regionHint"

    /**
     * Only Ar is right to left; ComposeLang derives the Compose layout direction from this.
     */
    val isRtl: Boolean
        get() = this == Ar

    val locale: Locale
        get() = when (this) {
            En -> Locale.ENGLISH
            Ru -> Locale("ru")
            Ar -> Locale("ar")
        }

    fun t(key: String): String = UiText.t(this, key)

    /** Portal API `lang` query — three supported languages only. */
    val portalLang: String get() = code

    /** Cloud endpoint `lang` — three supported languages only. */
    val cloudLang: String get() = code

    companion object {
        const val FOLLOW_SYSTEM = "system"

        val all: List<AppLanguage> get() = entries

        /** UI: Chinese variants are always shown as English (no Chinese UI). */
        fun fromCode(s: String): AppLanguage = parse(s) ?: En

        /**
         * Lowercases the input and turns '_' into '-' first, so "zh_TW" becomes "zh-tw" and
         * matches, while bare "cn" and "tw" also count as Chinese.
         */
        fun isChineseCode(raw: String): Boolean {
            val c = raw.trim().replace('_', '-').lowercase()
            if (c.isEmpty()) return false
            return c == "cn" || c == "tw" || c == "zh" ||
                c.startsWith("zh-") || c.startsWith("zh#")
        }

        /** Parse to supported app language only; Chinese/unknown → null (caller uses English UI). */
        fun parse(raw: String?): AppLanguage? {
            val c = raw?.trim().orEmpty()
            if (c.isEmpty()) return null
            if (isChineseCode(c)) return null
            return when (c) {
                "en", "en-US", "en-GB", "en-AU" -> En
                "ru", "ru-RU" -> Ru
                "ar", "ar-SA", "ar-AE", "ar-BH", "ar-KW", "ar-OM", "ar-QA" -> Ar
                else -> {
                    // Handles tags missing from the exact lists, e.g. "EN-NZ" becomes "en-nz",
                    // then "en", giving En, while "fr-FR" gives null.
                    val base = c.lowercase().substringBefore('-').substringBefore('_')
                    when (base) {
                        "en" -> En
                        "ru" -> Ru
                        "ar" -> Ar
                        else -> null
                    }
                }
            }
        }

        fun normalizeStored(raw: String?): String {
            val c = raw?.trim().orEmpty()
            // Blank input, null and "system" keep following the system, and so does anything parse
            // rejects, such as "zh" or "de".
            if (c.isEmpty() || c == FOLLOW_SYSTEM) return FOLLOW_SYSTEM
            return parse(c)?.code ?: FOLLOW_SYSTEM
        }

        /**
         * Always yields a supported code, falling back to "en" for null, Chinese or unknown input.
         */
        fun legalLang(raw: String?): String =
            parse(raw)?.code ?: En.code

        fun fromSystem(locale: Locale = Locale.getDefault()): AppLanguage {
            // Checks both the full tag and the bare language, so "zh-Hant-TW" returns English
            // before parse runs.
            if (isChineseCode(locale.toLanguageTag()) ||
                locale.language.equals("zh", ignoreCase = true)
            ) {
                return En
            }
            // Tries the full tag first ("ar-EG" matches through its base), then the language
            // alone.
            return parse(locale.toLanguageTag())
                ?: parse(locale.language)
                ?: En
        }

        fun deviceLooksChinese(locale: Locale = Locale.getDefault()): Boolean =
            locale.language.equals("zh", ignoreCase = true)

        /**
         * Example: the override "ru_RU" normalizes to "ru" and gives Ru, while a null override
         * lets the locale decide.
         */
        fun resolve(override: String?, locale: Locale = Locale.getDefault()): AppLanguage {
            val stored = normalizeStored(override)
            return if (stored == FOLLOW_SYSTEM) fromSystem(locale) else fromCode(stored)
        }
    }
}
