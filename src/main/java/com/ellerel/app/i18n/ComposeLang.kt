/*
 * Publishes the current AppLanguage to Compose, defaulting to the system locale, and reads it for
 * tr lookups and layout direction.
 */
package com.ellerel.app.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.LayoutDirection

/**
 * Being static, a newly provided value recomposes the whole subtree under its provider.
 */
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = staticCompositionLocalOf { AppLanguage.fromSystem() }

@Composable
fun tr(key: String): String = LocalAppLanguage.current.t(key)

/** Receiver form of [tr]: `"home.up".tr()`. */
@Composable
@JvmName("trKey")
fun String.tr(): String = tr(this)

val AppLanguage.layoutDirection: LayoutDirection
    get() = if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr

@JvmName("layoutDirectionOf")
fun getLayoutDirection(lang: AppLanguage): LayoutDirection = lang.layoutDirection
