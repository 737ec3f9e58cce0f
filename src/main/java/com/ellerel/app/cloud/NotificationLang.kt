/*
 * Maps app languages and raw tags onto the API values en, ru and ar.
 */
package com.ellerel.app.cloud

import com.ellerel.app.i18n.AppLanguage

/** API `lang` values: en | ru | ar only; fallback en. */
object NotificationLang {

    fun forApi(lang: AppLanguage): String = when (lang) {
        AppLanguage.En -> "en"
        AppLanguage.Ru -> "ru"
        AppLanguage.Ar -> "ar"
    }

    fun normalize(raw: String?): String {
        // "ru_RU" becomes "ru-ru" and then ru; null, blank or unknown tags end up as en.
        val t = raw?.trim()?.lowercase()?.replace('_', '-').orEmpty().substringBefore('-')
        return when (t) {
            "ru" -> "ru"
            "ar" -> "ar"
            else -> "en"
        }
    }
}
