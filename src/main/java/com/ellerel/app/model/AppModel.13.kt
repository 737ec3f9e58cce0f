package com.ellerel.app.model

import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.cloud.NotificationLanguageWatch
import com.ellerel.app.data.DefaultServers
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.dns.DnsRuntime
import com.ellerel.app.dns.ForeignPriorityList
import com.ellerel.app.dns.LocalDnsSelection
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.split.DomainClassProfile
import com.ellerel.app.split.ServerProbeTargets
import com.ellerel.app.split.SplitDownloadResult
import com.ellerel.app.split.SplitRefreshSession
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.split.SplitStatusParts
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(
    private val prefs: PrefsStore,
    private val scope: CoroutineScope,
    private val notifications: NotificationCenter,
    internal val splitRefresh: SplitRefreshSession,
) {
    private var localeReady = false
    private var splitStatus: SplitStatusParts? = null
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    internal fun applySplitDownload(result: SplitDownloadResult, picker: String, resolved: String, source: String) {
        publishDecoy(result.profile)
        val routeSplit = _state.value.routeSplit
        // When the plan installs no routes, only the picker, country and source fields change;
        // applied routing is cleared only if route split is off.
        if (!ServerProbeTargets.plan(routeSplit, result.profile).installRoutes) {
            clearAppliedSplitRoutingLocked()
            publishStoredProbeTargets(resolved)
            _state.update { it.copy(splitPicker = picker, splitCountry = resolved, splitSource = source) }
            return
        }
        // Compared before assignSplitCountry replaces SplitRuntime.country, so this reflects the
        // previous country.
        val sameCountry = SplitRuntime.country == resolved
        // A new country needs its stored probe targets staged before the country switch.
        if (!sameCountry) stageStoredProbeTargets(resolved, true)
        SplitRuntime.routeSplitEnabled = true
        assignSplitCountry(resolved)
        // An unchanged country was not staged above, so its stored probe targets are published
        // after the assignment instead.
        if (sameCountry) publishStoredProbeTargets(resolved)
        SplitRuntime.geoSource = source
        // Route split may be off in the state even though the plan installs routes; the country
        // and source stay assigned but the routing is torn down.
        if (!_state.value.routeSplit) {
            clearAppliedSplitRoutingLocked()
            return
        }
        DnsRuntime.splitEnabled = true
        SplitRuntime.cidrs = result.ip?.cidrs ?: emptyList()
        SplitRuntime.profileName = result.profile?.name ?: ""
        // Only rules whose kind is "dns", in any letter case, are counted and applied as DNS
        // rules.
        val dnsRules = result.profile?.rules?.filter { it.kind.equals("dns", ignoreCase = true) } ?: emptyList()
        SplitRuntime.dnsRuleCount = dnsRules.size
        SplitRuntime.dnsRules = dnsRules
        SplitRuntime.profileVersion = result.profile?.version ?: 0
        val profile = result.profile
        val rulesCountry = DomainClassProfile.rulesCountry(profile?.country, resolved)
        val ipRangesVersion = profile?.ipRangesVersion ?: 0L
        ForeignPriorityList.setServer(
            profile?.foreignPriority ?: emptyList(),
            profile?.foreignPriorityExceptions ?: emptyList(),
        )
        LocalDnsSelection.setProfileTunnelDns(
            (profile?.tunnelDns ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        )
        SplitRuntime.ipRangesVersion = ipRangesVersion
        SplitRuntime.domainClassJson = DomainClassProfile.json(
            profile?.version ?: 0,
            profile?.sensitiveDomains ?: emptyList(),
            profile?.domesticCnamePatterns ?: emptyList(),
            profile?.neverDomesticRoots ?: emptyList(),
            profile?.rules ?: emptyList(),
            DomainClassProfile.chinaListActive(routeSplit, profile != null),
            rulesCountry,
            ipRangesVersion,
        )
        // The key changes whenever the country, profile version, DNS rule count, route-split flag,
        // ranges version or CIDR list changes.
        DnsRuntime.onRulesChanged(
            "$resolved:${profile?.version ?: 0}:${dnsRules.size}:$routeSplit:$ipRangesVersion:${SplitRuntime.cidrs.hashCode()}"
        )
        DnsRuntime.onRegion(resolved, ipRangesVersion)
        splitStatus = result.status
        val message = SplitStatusLine.format(_state.value.language, result.status)
        SplitRuntime.lastMessage = message
        _state.update {
            it.copy(
                splitPicker = picker,
                splitCountry = resolved,
                splitSource = source,
                splitMsg = message,
                splitCidrCount = result.ip?.cidrs?.size ?: 0,
                splitDnsCount = SplitRuntime.dnsRuleCount,
            )
        }
    }

    /**
     * Takes the lock, then runs the variant that expects it held.
     */
    private suspend fun clearAppliedSplitRouting() {
        splitRefresh.withLock { clearAppliedSplitRoutingLocked() }
    }

    /** Caller must already hold [splitRefresh]. */
    internal fun clearAppliedSplitRoutingLocked() {
        // Routing still wanted by the state is never wiped, so callers may call this
        // unconditionally.
        if (state.value.routeSplit) return
        SplitRuntime.cidrs = emptyList()
        SplitRuntime.dnsRules = emptyList()
        SplitRuntime.dnsRuleCount = 0
        SplitRuntime.domainClassJson = null
        SplitRuntime.ipRangesVersion = 0L
        SplitRuntime.routeSplitEnabled = false
        DnsRuntime.splitEnabled = false
        _state.update {
            it.copy(
                splitCidrCount = 0,
                splitDnsCount = 0,
            )
        }
    }
    /**
     * "a.example:443" becomes "a.example"; blank hosts are dropped and duplicates removed, keeping
     * first-seen order.
     */
    fun nodeBypassHosts(): List<String> =
        (state.value.nodes.mapNotNull { it.host?.substringBefore(':')?.trim().orEmpty() }.filter { it.isNotEmpty() } + DefaultServers.ALL.filter { !it.custom && it.host.isNotBlank() }.map { it.host }).toSet().toList()

    fun setLanguageOverride(code: String) {
        val override = AppLanguage.normalizeStored(code)
        val language = AppLanguage.resolve(override)
        val changed = NotificationLanguageWatch.uiLanguageChanged(_state.value.language, language)
        // A null result keeps the current split message.
        val splitMsg = if (changed) relocalizeSplit(language) else null
        _state.update {
            it.copy(
                languageOverride = override,
                language = language,
                splitMsg = splitMsg ?: it.splitMsg,
            )
        }
        if (changed) notifications.onLanguageChanged()
        // Legal pages on screen are reloaded so their text follows the new language.
        scope.launch {
            prefs.setUiLang(override)
            val value = _state.value
            when (value.screen) {
                AppScreen.Privacy -> loadLegal(LegalKind.Privacy)
                AppScreen.Legal -> loadLegal(value.legalKind)
                else -> {}
            }
        }
    }

    fun onSystemLocaleChanged(locale: Locale) {
        // Locale callbacks before setup are ignored.
        if (!localeReady) return
        val s = _state.value
        val language = NotificationLanguageWatch.afterSystemLocale(s.languageOverride, s.language, locale) ?: return
        _state.update {
            val splitMsg = relocalizeSplit(language) ?: it.splitMsg
            it.copy(language = language, splitMsg = splitMsg)
        }
        notifications.onLanguageChanged()
    }

}
