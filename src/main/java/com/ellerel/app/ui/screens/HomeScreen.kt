/*
 * Renders the main screen of the VPN client, rebuilding it from four observed flows: session
 * state, app state, notification state and the DNS health banner. Session fields pass through
 * SessionUiLogic, AuthRetryUi, ReconnectPolicy and StatusCopy to produce the title, subtitle,
 * button label, accent colour and which alerts appear. A small loop keyed on the retry deadline
 * bumps a counter every 250 ms so the retry countdown keeps moving. On television devices the
 * connect circle takes initial focus and uses shared interaction sources for focus styling. The
 * private and public helpers below provide card framing, metric cells, the clock-skew notice and
 * locale-aware event times.
 */
package com.ellerel.app.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.core.AuthRetryUi
import com.ellerel.app.core.ReconnectPolicy
import com.ellerel.app.core.SessionUiLogic
import com.ellerel.app.dns.DnsHealth
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.BidiSegments
import com.ellerel.app.i18n.LocalAppLanguage
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.SessionModel
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.ui.DateTimeSettings
import com.ellerel.app.ui.isTelevision
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.tvCardFocus
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen; when onOpenSettings is null the account link is never shown,
 * because showAccountLink requires it.
 */
@Composable
fun HomeScreen(
    appModel: AppModel,
    sessionModel: SessionModel,
    onOpenSettings: (() -> Unit)? = null,
) {
    // Each collected value triggers recomposition on change, so every derived value below is
    // recomputed from the latest snapshot rather than cached.
    val state by sessionModel.state.collectAsState()
    val appState by appModel.state.collectAsState()
    val notifState by appModel.notifications.state.collectAsState()
    val lang = LocalAppLanguage.current
    val dnsBanner by DnsHealth.banner.collectAsState()
    // Keyed on the language, so DnsHealth receives the new language whenever the user switches it,
    // and its banner text follows the app language.
    LaunchedEffect(lang) { DnsHealth.setLanguage(lang) }
    val scope = rememberCoroutineScope()
    val isTv = isTelevision()
    val heroFocus = remember { FocusRequester() }
    val tvInteractionSource = rememberTvSource()

    // Runs once per isTv value after the first composition, when the hero circle has been given
    // heroFocus; any failure of requestFocus is swallowed, leaving focus wherever the system puts
    // it.
    LaunchedEffect(isTv) {
        if (isTv) {
            try {
                heroFocus.requestFocus()
            } catch (_: Throwable) {
            }
        }
    }

    // Translation is passed as a lambda so SessionUiLogic resolves keys against the current
    // language without knowing about AppLanguage.
    val title = SessionUiLogic.heroTitle(
        phase = state.status.phase,
        vpnRunning = state.vpnRunning,
        userConnecting = state.userConnecting,
        reconnecting = state.reconnecting,
        voidVpn = state.voidVpn,
        t = { key -> lang.t(key) },
    )
    // Busy wins over protected, so a tunnel that is both busy and protected still shows the wait
    // label; TV wording uses press instead of tap.
    val action = when {
        state.isBusy -> lang.t("home.wait")
        state.isProtected -> lang.t(if (isTv) "home.press_disconnect" else "home.tap_disconnect")
        else -> lang.t(if (isTv) "home.press_connect" else "home.tap_connect")
    }

    val authRetryKind = state.status.lastErrorKind
    // Remembered so the countdown object keeps any internal state across recompositions instead of
    // being rebuilt on every tick.
    val countdownMachine = remember { AuthRetryUi.RetryCountdown() }
    // Counter driven by the effect below; only its changes matter, as each increment forces this
    // block to recompose and resample the clock.
    var tick by remember { mutableIntStateOf(0) }
    // Reading tick ties the clock sample to the countdown pulse.
    val nowMs = if (tick < 0) 0L else SystemClock.elapsedRealtime()
    // Non-retry error kinds always yield 0 seconds; otherwise the countdown object works from the
    // absolute deadline, the relative delay and the monotonic clock sample.
    val retrySeconds =
        if (!AuthRetryUi.isRetryKind(authRetryKind)) {
            0L
        } else {
            countdownMachine.secondsRemaining(state.status.retryAtMs, state.status.retryInMs, nowMs)
        }
    // Both the error kind and AuthRetryUi.showCountdown must agree, so a retry kind alone is not
    // enough to show a countdown.
    val showRetryCountdown =
        AuthRetryUi.isRetryKind(authRetryKind) &&
            AuthRetryUi.showCountdown(state.status.lifecycle, retrySeconds, state.status.endCode)
    // Keyed on the flag and the deadline, so a new retryAtMs restarts the loop; when the flag is
    // false the coroutine ends at once and ticking stops, and leaving composition cancels the
    // loop.
    androidx.compose.runtime.LaunchedEffect(showRetryCountdown, state.status.retryAtMs) {
        if (showRetryCountdown) {
            while (true) {
                // Four samples per second means a whole-second change in the countdown is
                // displayed within 250 ms.
                delay(250)
                tick++
            }
        }
    }
    // If liveCountdown returns null the plain status message is used, so the subtitle never goes
    // empty just because the countdown text is missing.
    val statusArg = if (showRetryCountdown) {
        AuthRetryUi.liveCountdown(authRetryKind, retrySeconds) ?: state.status.message
    } else {
        state.status.message
    }

    // Message, error text and path note are each localized with the current phase before the
    // subtitle logic picks among them.
    val heroSub = SessionUiLogic.heroSubtitle(
        phase = state.status.phase,
        message = StatusCopy.localize(statusArg, lang, state.status.phase),
        vpnRunning = state.vpnRunning,
        userConnecting = state.userConnecting,
        errorText = state.errorText?.let { StatusCopy.localize(it, lang, state.status.phase) },
        reconnecting = state.reconnecting,
        voidVpn = state.voidVpn,
        pathDecisionNote = state.pathDecisionNote?.let { StatusCopy.localize(it, lang, state.status.phase) },
        reasserting = state.reasserting,
        t = { key -> lang.t(key) },
        lifecycle = state.status.lifecycle,
    )

    // Same priority as the action label: warn while busy, ok while protected, accent otherwise.
    val accent = when {
        state.isBusy -> DawnColors.warn
        state.isProtected -> DawnColors.ok
        else -> DawnColors.accent
    }

    // Vertical scrolling lets the full stack of cards and alerts fit on short or TV screens.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Title is centred while the bell is pinned to the end edge of the same box; the bell
        // appears only for logged-in users.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Text(
                "DawnVPN",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = DawnColors.text,
                modifier = Modifier.align(Alignment.Center),
            )
            if (appState.isLoggedIn) {
                NotificationsBell(
                    unreadCount = notifState.unreadCount,
                    onClick = { appModel.notifications.openInbox() },
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Copied into a local val so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val banner = dnsBanner
        if (banner != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(DawnColors.warn.copy(alpha = 0.15f))
                    .border(1.dp, DawnColors.warn.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .testTag("dns_alert_banner"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    banner.tr(),
                    fontSize = 13.sp,
                    color = DawnColors.text,
                    modifier = Modifier.weight(1f),
                )
                // The banner disappears only when DnsHealth.banner emits null after this
                // dismissal.
                Text(
                    "dns.alert.dismiss".tr(),
                    fontSize = 13.sp,
                    color = DawnColors.warn,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable { DnsHealth.dismissBanner() }
                        .padding(start = 12.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        Text(
            title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (state.isProtected) DawnColors.ok else DawnColors.muted,
        )
        Spacer(Modifier.height(16.dp))

        // The trailing Unit makes the lambda type () -> Unit; without it the lambda would return
        // the launched Job and would not match onClick.
        val onConnect = {
            scope.launch { sessionModel.connect(lang) }
            Unit
        }
        // Clicks are disabled while userConnecting is true, so repeated taps cannot launch
        // overlapping connect calls.
        Box(
            modifier = Modifier
                .size(132.dp)
                .clip(CircleShape)
                .border(10.dp, accent.copy(alpha = 0.25f), CircleShape)
                .background(DawnColors.bgCard, CircleShape)
                .let {
                    // The TV path attaches heroFocus and the shared interaction source so the
                    // focus ring and the click indication come from the same interactions.
                    if (isTv) {
                        it.focusRequester(heroFocus)
                            .tvControlFocus(tvInteractionSource, CircleShape, true)
                            .clickable(
                                interactionSource = tvInteractionSource,
                                indication = LocalIndication.current,
                                enabled = !state.userConnecting,
                                onClick = onConnect,
                            )
                    } else {
                        it.clickable(enabled = !state.userConnecting, onClick = onConnect)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A spinner replaces the icon while busy; otherwise a lock marks a protected
                // tunnel and a power symbol an unprotected one.
                if (state.isBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = DawnColors.warn,
                    )
                } else {
                    Icon(
                        if (state.isProtected) Icons.Filled.Lock else Icons.Filled.PowerSettingsNew,
                        contentDescription = null,
                        tint = accent,
                        modifier = Modifier.size(36.dp),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(action, fontSize = 12.sp, color = DawnColors.muted)
            }
        }

        if (state.isProtected) {
            // Tunnel throughput and round-trip time, only shown while protected.
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // String.format without a locale uses the device default locale, so 12.345 becomes
                // "12.3" or "12,3" depending on that locale, not on the app language.
                Metric("home.down".tr(), String.format("%.1f", state.status.vpnDownMbps), "Mbps")
                Metric("home.up".tr(), String.format("%.1f", state.status.vpnUpMbps), "Mbps")
                Metric("home.rtt".tr(), state.status.rttMs.toString(), "ms")
            }
        }
        Spacer(Modifier.height(16.dp))

        CardBlock {
            Text(heroSub, fontSize = 13.sp, color = DawnColors.text)
        }

        // A session-level error takes precedence over an app-level one.
        val err = state.errorText ?: appState.errorText
        // Clock skew is checked against both the live status and the last error text.
        val showSkew = ReconnectPolicy.showClockSkew(
            state.status.endCode,
            state.status.errorCode,
            state.status.message,
        ) || ReconnectPolicy.showClockSkew(
            endCode = "",
            errorCode = "",
            message = state.errorText ?: "",
        )
        // The error banner is suppressed whenever the clock-skew notice applies, so the two never
        // appear together.
        val errLocalized = err?.let { StatusCopy.localize(it, lang, state.status.phase) }
        if (!errLocalized.isNullOrBlank() && !showSkew) {
            Spacer(Modifier.height(12.dp))
            Text(
                errLocalized,
                fontSize = 13.sp,
                color = DawnColors.danger,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(DawnColors.danger.copy(alpha = 0.12f))
                    .tvActivate(shape = RoundedCornerShape(10.dp)) {
                        // Activating the banner clears the error in both models; clearing only one
                        // would let the other model's error reappear through the fallback above.
                        sessionModel.clearError()
                        appModel.clearError()
                    }
                    .padding(12.dp),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
        // When skew is detected but the tunnel is protected or busy, neither the error banner nor
        // the skew notice is shown.
        if (showSkew && !state.isProtected && !state.isBusy) {
            Spacer(Modifier.height(12.dp))
            ClockSkewNotice()
        }
        // Both auth controls are hidden while protected or busy, so they appear only after a
        // session has stopped on an auth-fatal reason.
        val showReconnect =
            AuthRetryUi.showReconnectButton(state.status.authFatalReason) &&
                !state.isProtected &&
                !state.isBusy
        val showAccountLink =
            AuthRetryUi.showAccountLink(state.status.authFatalReason) &&
                onOpenSettings != null &&
                !state.isProtected &&
                !state.isBusy
        if (showReconnect) {
            Spacer(Modifier.height(12.dp))
            // Created inside the condition, so the remembered source is discarded whenever the
            // button leaves composition.
            val reconnectSource = rememberTvSource()
            Button(
                onClick = {
                    scope.launch { sessionModel.reconnect(lang) }
                    Unit
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .testTag("auth_reconnect")
                    .tvControlFocus(reconnectSource, RoundedCornerShape(10.dp), true),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DawnColors.accent.copy(alpha = 0.18f),
                ),
                interactionSource = reconnectSource,
            ) {
                Text("auth.reconnect".tr())
            }
        }
        if (showAccountLink) {
            Spacer(Modifier.height(8.dp))
            Text(
                "nav.account".tr(),
                fontSize = 13.sp,
                color = DawnColors.accent,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth_account")
                    .tvActivate(shape = RoundedCornerShape(8.dp)) { onOpenSettings?.invoke() },
                textAlign = TextAlign.Center,
            )
        }
        // Shown in place of the clock-skew notice whenever that notice is hidden.
        if (!state.isProtected &&
            state.lastDisconnectNote.isNotBlank() &&
            (!showSkew || state.isBusy)
        ) {
            Spacer(Modifier.height(12.dp))
            // The time string is empty when lastDisconnectAt is zero or negative, per
            // formatEventTime.
            LastEventCard(
                title = "home.last_end".tr(),
                reason = StatusCopy.localizeReason(state.lastDisconnectNote, lang),
                time = formatEventTime(state.lastDisconnectAt, lang),
            )
        }
        // Reward toast text is localized like status text and shown in the success colour.
        val toast = state.rewardToast
        if (!toast.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                StatusCopy.localize(toast, lang, state.status.phase),
                fontSize = 13.sp,
                color = DawnColors.ok,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(DawnColors.ok.copy(alpha = 0.12f))
                    .padding(12.dp),
                textAlign = TextAlign.Center,
            )
        }
        // Shown whenever the native core reports as unavailable, whatever the connection state.
        if (!state.nativeAvailable) {
            Spacer(Modifier.height(12.dp))
            Text(
                "home.native_missing".tr(),
                fontSize = 12.sp,
                color = DawnColors.danger,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))

        // Footer: tunnel mode, H3 cover state, stream note and core version.
        val footerBits: MutableList<String> = mutableListOf()
        // The split mode is passed only while protected; otherwise null is passed and the app
        // model decides the mode on its own.
        val modeRaw = appModel.statusTunnelMode(
            if (state.isProtected) state.status.splitMode else null,
        )
        // "split" adds two segments, the split label and the resolved region; any other value adds
        // a single full-tunnel label.
        when (modeRaw) {
            "split" -> {
                footerBits.add("home.smart_split".tr())
                footerBits.add(
                    SplitStatusLine.regionLabel(
                        appState.language,
                        appState.splitCountryResolved,
                    ),
                )
            }
            else -> footerBits.add("home.full_tunnel".tr())
        }
        // H3, stream note and core version always follow, so the footer has five segments in split
        // mode and four otherwise.
        footerBits.add(if (state.coverH3Enabled) "home.footer_h3_on".tr() else "home.footer_h3_off".tr())
        footerBits.add("home.footer_stream".tr())
        footerBits.add("core " + state.nativeVersion)
        // BidiSegments joins the parts so mixed-direction text stays in order under right-to-left
        // languages.
        Text(
            BidiSegments.join(footerBits),
            fontSize = 11.sp,
            color = DawnColors.muted.copy(alpha = 0.8f),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        // A space separator is passed explicitly here, unlike the footer above.
        if (appState.username.isNotBlank()) {
            Text(
                BidiSegments.join(listOf("home.account".tr(), appState.username), " "),
                fontSize = 11.sp,
                color = DawnColors.muted,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * One column of label, value and unit, used for each of the three tunnel metrics.
 */
@Composable
private fun Metric(label: String, value: String, unit: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 11.sp, color = DawnColors.muted)
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = DawnColors.text)
        Text(unit, fontSize = 10.sp, color = DawnColors.muted)
    }
}

/**
 * Card explaining clock skew, with a button that opens the system date and time settings using the
 * current context.
 */
@Composable
private fun ClockSkewNotice() {
    val context = LocalContext.current
    CardBlock {
        Text(
            "auth.clock_skew".tr(),
            fontSize = 14.sp,
            color = DawnColors.danger,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Start,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("clock_skew_message"),
        )
        Spacer(Modifier.height(10.dp))
        // Own interaction source so TV focus styling of this button is independent of other
        // controls.
        val tvSource = rememberTvSource()
        Button(
            onClick = { DateTimeSettings.open(context) },
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .testTag("clock_skew_settings")
                .tvControlFocus(tvSource, RoundedCornerShape(10.dp), true),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = DawnColors.accent.copy(alpha = 0.18f),
            ),
            interactionSource = tvSource,
        ) {
            Text("auth.clock_skew_action".tr())
        }
    }
}

/**
 * Shared card frame: clipping before background and border keeps both inside the rounded shape,
 * and padding last insets the content from the border.
 */
@Composable
fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tvCardFocus(RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(DawnColors.bgCard)
            .border(1.dp, DawnColors.separator, RoundedCornerShape(14.dp))
            .padding(16.dp),
        content = content,
    )
}

/**
 * Wraps LastEventCardContent in a card; note the content takes tint before reason and time, unlike
 * this function's parameter order.
 */
@Composable
fun LastEventCard(title: String, reason: String, time: String, tint: Color = DawnColors.warn) {
    CardBlock {
        with(LastEventCardContent(title, tint, reason, time)) { Content() }
    }
}

/**
 * Non-positive timestamps return an empty string; otherwise the date is formatted in MEDIUM style
 * and the time in SHORT style.
 */
fun formatEventTime(atMillis: Long, lang: AppLanguage): String {
    if (atMillis <= 0) return ""
    // The app language tag, not the device locale, picks the date format; the time zone is still
    // the JVM default.
    val loc = Locale.forLanguageTag(lang.code)
    val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, loc)
    return fmt.format(Date(atMillis))
}
