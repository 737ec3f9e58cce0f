package com.ellerel.app.cloud

import com.ellerel.app.i18n.AppLanguage
import java.util.Locale

/**
 * Pure system-locale fallback rule without Context.
 */
object NotificationLanguageWatch {

    /**
     * New [AppLanguage] when override is blank or "system" and the system lang differs from
     * [current]. Returns null for an explicit override or when AppLanguage.fromSystem
     * resolves to the current value.
     */
    fun afterSystemLocale(override: String, current: AppLanguage, system: Locale): AppLanguage? {
        val trimmed = override.trim()
        // Any explicit override other than "system" pins the language, so locale changes are
        // ignored.
        if (trimmed.isNotEmpty() && trimmed != "system") return null
        val next = AppLanguage.fromSystem(system)
        // Null means the language stays as it is.
        return if (next != current) next else null
    }

    fun uiLanguageChanged(previous: AppLanguage, next: AppLanguage): Boolean =
        previous != next
}
