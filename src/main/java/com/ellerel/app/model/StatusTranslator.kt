package com.ellerel.app.model

import com.ellerel.app.i18n.AppLanguage

// Translates status keys through the app language.
internal fun statusTranslator(language: AppLanguage): (String) -> String = language::t
