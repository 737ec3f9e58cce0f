/*
 * Builds the settings screen as one scrolling column of sections, bound to the session and app
 * models' state flows and to locally remembered fields. The tunnel fields are seeded from stored
 * prefs in a launched effect. After that, every edit to them goes back through persistSettings,
 * which writes all of them together. The hotspot sharing section appears only when the feature
 * flag and device check allow it. Its switch and the Wi-Fi power picker wait for a root probe that
 * runs on the IO dispatcher. The region, language and power pickers all render through the shared
 * generic DawnDropdown.
 */
package com.ellerel.app.ui.screens

import android.os.Build
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.ElleRelApp
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.LocalAppLanguage
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.tr
import com.ellerel.app.mifi.MiFiPower
import com.ellerel.app.mifi.MiFiPowerPlan
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.model.SessionModel
import com.ellerel.app.model.SessionUiState
import com.ellerel.app.share.RootShell
import com.ellerel.app.share.VpnShareController
import com.ellerel.app.split.SplitCountries
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.split.VpnRoutePolicy
import com.ellerel.app.tv.TvDevices
import com.ellerel.app.ui.imeActions
import com.ellerel.app.ui.isTelevision
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(appModel: AppModel, sessionModel: SessionModel) {
    // Both flows are collected as Compose state, so any model update recomposes the screen, and
    // switches bound to them always show the model's current value rather than a local copy.
    val ss by sessionModel.state.collectAsState()
    val appState by appModel.state.collectAsState()
    // These start at "0" and "120", the same fallbacks persistSettings uses for unparsable text,
    // and are replaced by stored values once the launched effect reads prefs.
    var refreshMins by remember { mutableStateOf("0") }
    var idleSecs by remember { mutableStateOf("120") }
    var dropMcast by remember { mutableStateOf(true) }
    var dropDisc by remember { mutableStateOf(true) }
    var dropPriv by remember { mutableStateOf(true) }
    var dropLl by remember { mutableStateOf(true) }
    // Hotspot VPN sharing needs root; it stays off until the root probe has run.
    var shareHotspot by remember { mutableStateOf(false) }
    // rootChecked separates "not probed yet" from "probed and not rooted"; the share switch's
    // enabled state and its status line read both flags.
    var rootChecked by remember { mutableStateOf(false) }
    var rooted by remember { mutableStateOf(false) }
    // Holds the probe's detail text; when it is blank, the status line falls back to the share
    // controller's own root detail.
    var rootDetail by remember { mutableStateOf("") }
    // Remembered, so MiFiPower.supported() is evaluated on first composition only, not on every
    // recomposition.
    val wifiPowerSupported = remember { MiFiPower.supported() }
    // Stays null until a read after a positive root probe; while null, the dropdown shows "…" and
    // is disabled.
    var wifiPower by remember { mutableStateOf<MiFiPowerPlan.WifiPower?>(null) }
    var wifiPowerApplying by remember { mutableStateOf(false) }
    var wifiPowerFailed by remember { mutableStateOf(false) }
    val shareStatus by VpnShareController.status.collectAsState()
    // The cast yields null when the application is not ElleRelApp. Prefs then never load, and
    // applyShareHotspot receives null.
    val ctx = LocalContext.current.applicationContext as? com.ellerel.app.ElleRelApp
    val scope = rememberCoroutineScope()
    val androidTv = isTelevision()
    // Recomputed each composition and used as the effect key below, so the prefs load and root
    // probe rerun if the result changes.
    val hotspotShareEnabledForDevice = TvDevices.showHotspotShareSetting(
        featureEnabled = FeatureFlags.hotspotShareEnabled,
        television = androidTv,
    )
    val actions = imeActions()
    // Runs on first composition and whenever the key changes, each time overwriting the local
    // fields with the stored prefs snapshot.
    LaunchedEffect(hotspotShareEnabledForDevice) {
        ctx?.prefs?.snapshot()?.let { s ->
            refreshMins = s.refreshMins.toString()
            idleSecs = s.idleSecs.toString()
            dropMcast = s.filterMcast
            dropDisc = s.filterDisc
            dropPriv = s.filterPriv
            dropLl = s.filterLl
            shareHotspot = s.shareVpnHotspot
            // When the share section is hidden, the probe is skipped, so rootChecked stays false
            // and the Wi-Fi power is never read.
            if (!hotspotShareEnabledForDevice) return@let
            // The probe runs on IO; the assignments after it run back in the effect's coroutine,
            // where writing Compose state is expected.
            val probe = withContext(Dispatchers.IO) { probeRoot() }
            rooted = probe.rooted
            rootDetail = probe.detail
            rootChecked = true
            // Reads the power level only under the same condition, rooted and supported, that
            // shows the dropdown below.
            if (probe.rooted && wifiPowerSupported) {
                wifiPower = withContext(Dispatchers.IO) { readWifiPower() }
            }
            // A saved share setting is switched off when the device turns out not to be rooted.
            if (!probe.rooted && s.shareVpnHotspot) {
                shareHotspot = false
                ctx?.prefs?.setShareVpnHotspot(false)
            }
        }
    }
    // Padding comes after verticalScroll, so it applies inside the scrolled content and scrolls
    // with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(tr("set.title"), color = DawnColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        SectionTitle(tr("set.startup"))
        ToggleRow(
            label = tr("set.auto_connect"),
            checked = ss.autoConnect,
            onChange = { sessionModel.setAutoConnect(it) },
        )
        // Void mode is shown only when its feature flag is on.
        if (FeatureFlags.voidVpnEnabled) {
            ToggleRow(
                label = tr("set.void"),
                checked = ss.voidVpn,
                onChange = { sessionModel.setVoidVpn(it) },
            )
            Text(tr("set.void_hint"), color = DawnColors.muted, fontSize = 12.sp)
        }
        ToggleRow(
            label = tr("set.decoy"),
            checked = appState.decoyTraffic,
            onChange = { appModel.setDecoyTraffic(it) },
        )
        Text(tr("set.decoy_hint"), color = DawnColors.muted, fontSize = 12.sp)
        // Shown whenever the model requires a region, whether or not the decoy switch is on.
        if (appState.regionPickerRequired) {
            Text(tr("set.decoy_need_region"), color = DawnColors.warn, fontSize = 12.sp)
        }

        if (hotspotShareEnabledForDevice) {
            Spacer(Modifier.height(8.dp))
            // The share switch needs root; it stays disabled and shown off until the probe finds root.
            ToggleRow(
                label = tr("set.share_hotspot"),
                checked = shareHotspot && rooted,
                enabled = rootChecked && rooted,
                onChange = { desired ->
                    if (rooted) {
                        shareHotspot = desired
                        scope.launch { applyShareHotspot(ctx, desired) }
                    }
                },
            )
            Text(tr("set.share_hint"), color = DawnColors.muted, fontSize = 12.sp)
            Text(
                text = when {
                    !rootChecked -> tr("set.share_checking")
                    rooted -> StatusCopy.localize(rootDetail.ifBlank { shareStatus.rootDetail }, appState.language)
                    else -> StatusCopy.localize(rootDetail.ifBlank { shareStatus.rootDetail }, appState.language)
                        .ifBlank { tr("share.need_root") }
                },
                color = if (rooted) DawnColors.ok else DawnColors.warn,
                fontSize = 12.sp,
            )
            // The live share summary appears only when sharing is both wanted and possible.
            if (shareHotspot && rooted) {
                Text(shareStatus.summary(appState.language), color = DawnColors.muted, fontSize = 12.sp)
            }
            if (wifiPowerSupported && rooted) {
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("set.wifi_power"),
                    color = DawnColors.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Built from every enum entry, so getValue in labelFor cannot miss for any value
                // the dropdown offers.
                val wifiPowerLabels = MiFiPowerPlan.WifiPower.entries.associateWith { tr(wifiPowerLabelKey(it)) }
                WifiPowerDropdown(
                    selected = wifiPower,
                    enabled = !wifiPowerApplying && wifiPower != null,
                    labelFor = { wifiPowerLabels.getValue(it) },
                    onSelect = { desired ->
                        wifiPowerApplying = true
                        wifiPowerFailed = false
                        scope.launch {
                            val ok = applyWifiPower(desired)
                            // On success the level is read back from the device instead of
                            // assuming the requested one; on failure the old value stays and the
                            // warning shows.
                            if (ok) wifiPower = readWifiPower()
                            wifiPowerFailed = !ok
                            wifiPowerApplying = false
                        }
                    },
                )
                Text(
                    when {
                        wifiPowerApplying -> tr("set.wifi_power_applying")
                        wifiPowerFailed -> tr("set.wifi_power_failed")
                        else -> tr("set.wifi_power_hint")
                    },
                    color = if (wifiPowerFailed) DawnColors.warn else DawnColors.muted,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle(tr("split.title"))
        ToggleRow(
            label = tr("split.enable"),
            checked = appState.routeSplit,
            onChange = { appModel.setRouteSplit(it) },
        )
        Text(tr("split.hint"), color = DawnColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Text(tr("split.region"), color = DawnColors.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(tr("home.region") + ": " + SplitStatusLine.regionLabel(appState.language, appState.splitCountryResolved), color = DawnColors.text, fontSize = 14.sp)
        RegionDropdown(
            selected = appState.splitCountryResolved,
            onSelect = appModel::setSplitCountry,
        )
        // Only the three known source strings get a label; any other value, including an empty
        // one, gives an empty line.
        val splitSourceLabel = when (appState.splitGeoSource) {
            "detected" -> tr("split.src.detected")
            "user" -> tr("split.src.user")
            "legacy" -> tr("split.src.legacy")
            else -> ""
        }
        // Priority is busy, then any non-blank message from the model, then the source label.
        val splitStatusLine = when {
            appState.splitBusy -> tr("split.busy")
            appState.splitMsg.isNotBlank() -> appState.splitMsg
            else -> splitSourceLabel
        }
        Text(splitStatusLine, color = DawnColors.muted, fontSize = 12.sp)
        // Below the minimum SDK from VpnRoutePolicy, a warning is added while the split switch
        // stays visible and active.
        if (Build.VERSION.SDK_INT < VpnRoutePolicy.EXCLUDE_ROUTE_MIN_SDK) {
            Text(tr("split.need_api33"), color = DawnColors.warn, fontSize = 12.sp)
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle(tr("lang.title"))
        LanguageDropdown(
            languageOverride = appState.languageOverride,
            followSystemLabel = tr("lang.follow"),
            onSelect = appModel::setLanguageOverride,
        )
        Spacer(Modifier.height(6.dp))
        Text(tr("lang.sub"), color = DawnColors.muted, fontSize = 12.sp)

        Spacer(Modifier.height(16.dp))
        SectionTitle(tr("legal.section"))
        Text(
            text = tr("auth.privacy"),
            color = DawnColors.accent,
            fontSize = 15.sp,
            modifier = Modifier
                .fillMaxWidth()
                .tvActivate(shape = RoundedCornerShape(8.dp)) { appModel.openLegal(LegalKind.Privacy) }
                .padding(vertical = 8.dp),
        )
        Text(
            text = tr("auth.terms"),
            color = DawnColors.accent,
            fontSize = 15.sp,
            modifier = Modifier
                .fillMaxWidth()
                .tvActivate(shape = RoundedCornerShape(8.dp)) { appModel.openLegal(LegalKind.Terms) }
                .padding(vertical = 8.dp),
        )

        Spacer(Modifier.height(16.dp))
        SectionTitle(tr("set.tunnel"))
        val refreshSource = rememberTvSource()
        val idleSource = rememberTvSource()
        // Each keystroke stores the raw text and persists at once; the delegated state returns the
        // new text immediately, so persistSettings sends what was just typed.
        OutlinedTextField(
            value = refreshMins,
            onValueChange = {
                refreshMins = it
                persistSettings(sessionModel, refreshMins, idleSecs, ss, dropMcast, dropDisc, dropPriv, dropLl)
            },
            label = { Text(tr("set.refresh")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = actions,
            interactionSource = refreshSource,
            modifier = Modifier.fillMaxWidth().tvControlFocus(refreshSource, RoundedCornerShape(8.dp)),
        )
        // As with the refresh field, text that does not parse is saved as the fallback value while
        // the field keeps showing what was typed.
        OutlinedTextField(
            value = idleSecs,
            onValueChange = {
                idleSecs = it
                persistSettings(sessionModel, refreshMins, idleSecs, ss, dropMcast, dropDisc, dropPriv, dropLl)
            },
            label = { Text(tr("set.idle")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = actions,
            interactionSource = idleSource,
            modifier = Modifier.fillMaxWidth().tvControlFocus(idleSource, RoundedCornerShape(8.dp)),
        )
        // Each toggle assigns first and then persists, so the new value goes out along with the
        // current values of both number fields and the other three filters.
        ToggleRow(
            label = tr("set.drop_mcast"),
            checked = dropMcast,
            onChange = { dropMcast = it; persistSettings(sessionModel, refreshMins, idleSecs, ss, dropMcast, dropDisc, dropPriv, dropLl) },
        )
        ToggleRow(
            label = tr("set.drop_disc"),
            checked = dropDisc,
            onChange = { dropDisc = it; persistSettings(sessionModel, refreshMins, idleSecs, ss, dropMcast, dropDisc, dropPriv, dropLl) },
        )
        ToggleRow(
            label = tr("set.drop_priv"),
            checked = dropPriv,
            onChange = { dropPriv = it; persistSettings(sessionModel, refreshMins, idleSecs, ss, dropMcast, dropDisc, dropPriv, dropLl) },
        )
        ToggleRow(
            label = tr("set.drop_ll"),
            checked = dropLl,
            onChange = { dropLl = it; persistSettings(sessionModel, refreshMins, idleSecs, ss, dropMcast, dropDisc, dropPriv, dropLl) },
        )

        Spacer(Modifier.height(16.dp))
        SectionTitle(tr("set.diag"))
        // A blank localized reason falls back to the empty-state text instead of leaving the card
        // blank.
        LastEventCard(
            title = tr("set.last_end"),
            reason = StatusCopy.localizeReason(ss.lastDisconnectNote, appState.language)
                .ifBlank { tr("set.last_end_empty") },
            time = formatEventTime(ss.lastDisconnectAt, appState.language),
            tint = DawnColors.text,
        )
        Spacer(Modifier.height(8.dp))
        // The native version string is shown raw, with no translation.
        Text("core ${ss.nativeVersion}", color = DawnColors.muted, fontSize = 11.sp)

        Spacer(Modifier.height(16.dp))
        SectionTitle(tr("set.out_of_scope"))
        Text(
            text = tr("set.out_of_scope_body"),
            color = DawnColors.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = DawnColors.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
internal fun ToggleRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    val tv = isTelevision()
    val source = rememberTvSource()
    val focusModifier = Modifier.tvControlFocus(source, RoundedCornerShape(10.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(
                if (tv) focusModifier.clickable(
                    enabled = enabled,
                    interactionSource = source,
                    indication = LocalIndication.current,
                ) { onChange(!checked) }
                else Modifier,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (enabled) DawnColors.text else DawnColors.muted, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = if (enabled) onChange else null,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = DawnColors.accent),
            modifier = if (tv) Modifier.focusProperties { canFocus = false } else Modifier,
        )
    }
}

// One selectable language choice; on TV the whole row takes focus instead of the radio button.
@Composable
fun LanguageRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The same onClick serves both the row and the radio button, so either one selects.
    val tv = isTelevision()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvActivate(shape = RoundedCornerShape(8.dp), onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            modifier = if (tv) Modifier.focusProperties { canFocus = false } else Modifier,
            colors = RadioButtonDefaults.colors(selectedColor = DawnColors.accent),
        )
        Text(label, color = DawnColors.text, fontSize = 14.sp)
    }
}

/**
 * Parses both text fields, falling back to 0 minutes and 120 seconds on empty or non-numeric text,
 * so "12a" is saved as 0. Negative text such as "-5" parses and passes through unchanged.
 * coverH3Enabled is taken from the current session state, so this screen resends it without
 * changing it.
 */
private fun persistSettings(
    sessionModel: SessionModel,
    refreshMins: String,
    idleSecs: String,
    ss: SessionUiState,
    dropMcast: Boolean,
    dropDisc: Boolean,
    dropPriv: Boolean,
    dropLl: Boolean,
) {
    val minsVal = refreshMins.toLongOrNull() ?: 0L
    val idleVal = idleSecs.toLongOrNull() ?: 120L
    sessionModel.persistFilters(minsVal, idleVal, ss.coverH3Enabled, dropMcast, dropDisc, dropPriv, dropLl)
}

/**
 * Runs synchronously; its only caller wraps it in the IO dispatcher.
 */
private fun probeRoot(): RootShell.Probe = RootShell.probe(false)

/**
 * Both power helpers switch to IO themselves, so they can be called straight from the screen's
 * coroutine scope.
 */
private suspend fun readWifiPower(): MiFiPowerPlan.WifiPower =
    withContext(Dispatchers.IO) { MiFiPower.read() }

private suspend fun applyWifiPower(level: MiFiPowerPlan.WifiPower): Boolean =
    withContext(Dispatchers.IO) { MiFiPower.applyWifiPower(level) }

/**
 * Each enum entry needs a translation key built from this prefix plus its key, for example
 * "set.wifi_power." followed by the entry's key.
 */
private fun wifiPowerLabelKey(level: MiFiPowerPlan.WifiPower): String = "set.wifi_power." + level.key

/** Saves the share switch; VpnShareController follows the stored preference. */
private suspend fun applyShareHotspot(ctx: ElleRelApp?, desired: Boolean) {
    // With a null application context nothing is saved, but the caller has already flipped the
    // on-screen switch.
    ctx?.prefs?.setShareVpnHotspot(desired)
}

@Composable
private fun WifiPowerDropdown(
    selected: MiFiPowerPlan.WifiPower?,
    enabled: Boolean,
    labelFor: (MiFiPowerPlan.WifiPower) -> String,
    onSelect: (MiFiPowerPlan.WifiPower) -> Unit,
) {
    // "…" stands in as the label until the first power level has been read.
    DawnDropdown(selected?.let(labelFor) ?: "…", MiFiPowerPlan.WifiPower.entries, labelFor, onSelect, enabled)
}

@Composable
private fun RegionDropdown(selected: String, onSelect: (String) -> Unit) {
    // Labels use the composition's current language rather than a language passed in by the
    // caller.
    val lang = LocalAppLanguage.current
    val label = { code: String -> SplitStatusLine.regionLabel(lang, code) }
    DawnDropdown(label(selected), SplitCountries.choiceCodes, label, onSelect)
}

@Composable
private fun LanguageDropdown(languageOverride: String, followSystemLabel: String, onSelect: (String) -> Unit) {
    // The follow-system code comes first, then each known language code in AppLanguage.all order.
    val codes = listOf(AppLanguage.FOLLOW_SYSTEM) + AppLanguage.all.map { it.code }
    // Any code AppLanguage.parse does not resolve, including the follow-system code, gets the
    // follow-system label.
    val label = { code: String -> AppLanguage.parse(code)?.pickerLabel ?: followSystemLabel }
    DawnDropdown(label(languageOverride), codes, label, onSelect)
}

/** A bordered field showing [current]; tapping it lists [options]. */
@Composable
private fun <T> DawnDropdown(
    current: String,
    options: List<T>,
    labelFor: (T) -> String,
    onSelect: (T) -> Unit,
    enabled: Boolean = true,
) {
    // Each dropdown keeps its own open flag; it closes on dismiss or on a choice.
    var open by remember { mutableStateOf(false) }
    Box {
        Text(
            "$current  ▾",
            color = if (enabled) DawnColors.text else DawnColors.muted,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .border(1.dp, DawnColors.separator, RoundedCornerShape(8.dp))
                .tvActivate(enabled = enabled, shape = RoundedCornerShape(8.dp)) { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
        // The menu is anchored by the enclosing Box, so it opens at the field.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(labelFor(option)) },
                    onClick = {
                        open = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}
