package com.ellerel.app.model

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.i18n.AppLanguage

/**
 * Snapshot of the whole UI. Every field has a default, so AppUiState() is the starting state on
 * AppScreen.Boot with nothing loaded. A copy() keeps the current values, so
 * AppLanguage.fromSystem() runs only when an instance is built without a language, not on each
 * copy. Some fields use string defaults rather than null: selectedServerId "auto",
 * languageOverride "system", splitGeoSource "unset" and splitCountry "". usedTotalBytes starts at
 * 0, which alone cannot tell "nothing used" from "not loaded", so usedKnown and quotaKnown carry
 * that. trafficQuotaBytes and subExpiresAt use null for unknown instead. As a data class, equality
 * compares every field, including the transient busy and message flags.
 */
data class AppUiState(
    val screen: AppScreen = AppScreen.Boot,
    val bootMessage: String = "",
    val errorText: String? = null,
    val isLoggedIn: Boolean = false,
    val username: String = "",
    val userId: Int = 0,
    val vpnOk: Boolean = false,
    val exclusive: Boolean = false,
    val trafficQuotaBytes: Long? = null,
    val usedTotalBytes: Long = 0,
    val subStatus: String = "",
    /** Whether the quota and used values are known (paired with the values above). */
    val quotaKnown: Boolean = false,
    val usedKnown: Boolean = false,
    val planName: String = "",
    val accountBusy: Boolean = false,
    val accountError: String = "",
    val authUser: String = "",
    val authEmail: String = "",
    val authPass: String = "",
    val authPass2: String = "",
    val authIsRegister: Boolean = false,
    val rememberUser: Boolean = true,
    val rememberPassword: Boolean = true,
    val showPassword: Boolean = false,
    val authBusy: Boolean = false,
    val needsEmailVerification: Boolean = false,
    val pendingVerifyEmail: String = "",
    val verifyCode: String = "",
    val verifyBusy: Boolean = false,
    val privacyTitle: String = "",
    val privacySummary: String = "",
    val privacyBody: String = "",
    val privacyVersion: String = "",
    val privacyUrl: String? = null,
    val privacyLoading: Boolean = false,
    val privacyError: Boolean = false,
    val privacyAgreed: Boolean = false,
    val termsTitle: String = "",
    val termsSummary: String = "",
    val termsBody: String = "",
    val termsUrl: String? = null,
    val termsLoading: Boolean = false,
    val termsError: Boolean = false,
    /** Which legal document the legal sheet shows. */
    val legalKind: LegalKind = LegalKind.Privacy,
    /** Screen to return to when the legal sheet is closed. */
    val legalReturn: AppScreen = AppScreen.App,
    val nodes: List<CloudNode> = emptyList(),
    val nodesBusy: Boolean = false,
    val nodesMessage: String = "",
    val selectedServerId: String = "auto",
    /** Manually entered node: host, pin and SNI. */
    val customHost: String = "",
    val customPin: String = "",
    val customSni: String = "www.cloud-static-cdn.com",
    /** Base64-encoded value, empty when not set. */
    val fakeChB64: String = "",
    val passwordBusy: Boolean = false,
    val passwordMessage: String? = null,
    /** Account deletion state. */
    val deleteBusy: Boolean = false,
    val deleteMessage: String? = null,
    /** RTT probe results keyed by node id; empty until probed. */
    val nodeRtts: Map<String, Long> = emptyMap(),
    /** True while RTT probes run. */
    val rttProbing: Boolean = false,
    /** Subscription expiry; null if unknown. */
    val subExpiresAt: Long? = null,
    /** "system" follows the device locale, otherwise an explicit language code. */
    val languageOverride: String = "system",
    /** Resolved UI language. */
    val language: AppLanguage = AppLanguage.fromSystem(),
    /** Split tunneling on/off. */
    val routeSplit: Boolean = true,
    /** Decoy traffic, off by default. */
    val decoyTraffic: Boolean = false,
    /** Country used for split tunneling; "" when unknown. */
    val splitCountry: String = "",
    /** Country as of the last resolution. */
    val splitCountryResolved: String = "",
    /** Source of splitCountry; "unset" when nothing is known. */
    val splitGeoSource: String = "unset",
    val regionPickerRequired: Boolean = false,
    val tunnelModePromptRequired: Boolean = false,
    val splitBusy: Boolean = false,
    val splitMsg: String = "",
    val splitCidrCount: Int = 0,
    val splitDnsCount: Int = 0,
)
