package com.ellerel.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.core.TrafficFormat
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.SessionModel
import com.ellerel.app.ui.imeActions
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

import kotlinx.coroutines.launch

@Composable
fun AccountScreen(appModel: AppModel, sessionModel: SessionModel) {
    val s by appModel.state.collectAsState()
    val session by sessionModel.state.collectAsState()
    val notifs by appModel.notifications.state.collectAsState()
    // These are plain remember values. They survive recomposition but reset when the screen leaves
    // composition, and typed passwords are lost at that point.
    var showChangePw by remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var delClipboard by remember { mutableStateOf("") }
    var delInput by remember { mutableStateOf("") }
    var oldPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirmPw by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyboard "Done" performs the password change.
    val pwDone = imeActions { if (!s.passwordBusy) appModel.changePassword(oldPw, newPw, confirmPw) }
    // Every control carries its own tvControlFocus ring.
    val focChangePw = rememberTvSource(); val focOldPw = rememberTvSource()
    val focNewPw = rememberTvSource(); val focConfirmPw = rememberTvSource()
    val focPwSubmit = rememberTvSource(); val focLogout = rememberTvSource()
    val focRefresh = rememberTvSource(); val focDelAcct = rememberTvSource()
    val focPrivacy = rememberTvSource(); val focTerms = rememberTvSource()
    // Traffic units follow the account language.
    val tUnits = TrafficFormat.Units.forLang(s.language)
    val usedBytes = s.usedTotalBytes
    val quotaBytes = s.trafficQuotaBytes
    // A blank plan name falls back to the exclusive label or "unknown".
    val planDisplay = s.planName.ifBlank {
        if (s.exclusive) tr("acc.plan_ex") else tr("acc.unknown")
    }
    // Refresh account data when the screen is entered.
    LaunchedEffect(Unit) { appModel.refreshAccount() }

    // Padding is applied after verticalScroll, so it pads the scrolling content rather than the
    // viewport.
    Column(
        modifier = Modifier.fillMaxSize().background(DawnColors.bg)
            .verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("acc.title"), color = DawnColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // The bell and its unread count appear only for a logged-in account.
            if (s.isLoggedIn) NotificationsBell(
                notifs.unreadCount,
                { appModel.notifications.openInbox() },
            )
        }
        Spacer(Modifier.height(16.dp))

        // Account identity block — username and references are selectable for copying.
        CardBlock { Column(Modifier.padding(16.dp)) {
            Text(tr("acc.username"), color = DawnColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            // The username shrinks its font before wrapping to at most 2 lines.
            SelectionContainer {
                Column {
                    // AccountIdentity sizes itself inside the selection container, so the username
                    // can still be copied after it shrinks or wraps.
                    AccountIdentity(s.username)
                    // 用户名底下展示邮箱(仅当账号绑定了邮箱);灰色副标题。
                    if (s.boundEmail.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(s.boundEmail, color = DawnColors.muted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // 展示所有服务器(主机)用户 ID,全部可复制;无列表时回退单个用户 ID。
                    if (s.serverEntries.isNotEmpty()) {
                        // Unnamed entries are labelled with a 1-based position, so the third entry
                        // in the list becomes the server label followed by "3".
                        s.serverEntries.forEachIndexed { i, entry ->
                            EndpointRowW(entry.name.ifBlank { tr("acc.server") + " " + (i + 1) },
                                entry.userId.toString(), userIdentity = true)
                        }
                    } else {
                        // A userId of zero or less is not shown. anyEndpointId is shown in its
                        // place.
                        EndpointRowW(tr("acc.user_id"), if (s.userId > 0) s.userId.toString() else s.anyEndpointId, userIdentity = true)
                    }
                    EndpointRowW(tr("acc.referral_code"), s.referralCode)
                    EndpointRowW(tr("acc.person_id"), s.personId)
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("acc.password"), color = DawnColors.text, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Opening or cancelling clears any earlier error. The typed passwords stay in
                // state, so reopening the panel shows them again.
                TextButton(
                    onClick = { showChangePw = !showChangePw; appModel.clearError() },
                    modifier = Modifier.tvControlFocus(focChangePw, RoundedCornerShape(8.dp), true),
                    interactionSource = focChangePw) {
                    Text(
                        if (showChangePw) tr("common.cancel") else tr("acc.change"),
                        color = DawnColors.accent)
                }
            }
            // Hiding the panel only removes the fields from view. oldPw, newPw and confirmPw keep
            // their values.
            AnimatedVisibility(visible = showChangePw) {
                Column {
                    Spacer(Modifier.height(12.dp))
                    DawnTextField(oldPw, { oldPw = it }, tr("acc.current_pw"),
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.tvControlFocus(focOldPw, RoundedCornerShape(12.dp), true),
                        interactionSource = focOldPw)
                    Spacer(Modifier.height(10.dp))
                    DawnTextField(newPw, { newPw = it }, tr("acc.new_pw"),
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.tvControlFocus(focNewPw, RoundedCornerShape(12.dp), true),
                        interactionSource = focNewPw)
                    Spacer(Modifier.height(10.dp))
                    DawnTextField(confirmPw, { confirmPw = it }, tr("acc.confirm_pw"),
                        visualTransformation = PasswordVisualTransformation(),
                        imeAction = ImeAction.Done,
                        onImeAction = pwDone,
                        modifier = Modifier.tvControlFocus(focConfirmPw, RoundedCornerShape(12.dp), true),
                        interactionSource = focConfirmPw)
                    Spacer(Modifier.height(12.dp))
                    // Unlike the keyboard Done action, this click has no passwordBusy check of its
                    // own.
                    DawnButton(
                        onClick = { appModel.changePassword(oldPw, newPw, confirmPw) },
                        text = tr("acc.change"),
                        modifier = Modifier.fillMaxWidth()
                            .tvControlFocus(focPwSubmit, RoundedCornerShape(12.dp), true),
                        loading = s.passwordBusy,
                    )
                    // 改密成功:就地确认
                    if (s.passwordOk) {
                        Spacer(Modifier.height(10.dp))
                        Text(tr("acc.pw_changed"), color = DawnColors.accent, fontSize = 13.sp,
                             fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            TextButton(
                onClick = { showLogoutConfirm = true },
                modifier = Modifier.tvControlFocus(focLogout, RoundedCornerShape(8.dp), true),
                interactionSource = focLogout) {
                Text(tr("acc.logout"), color = DawnColors.danger)
            }
        } }

        Spacer(Modifier.height(16.dp))

        // Traffic — displayed in the account language units.
        CardBlock { Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(tr("acc.traffic"), color = DawnColors.muted, fontSize = 12.sp)
                    Text(planDisplay, color = DawnColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // Refresh runs in the screen's coroutine scope, so leaving the screen cancels a
                // refresh still in progress.
                TextButton(
                    onClick = { scope.launch { appModel.refreshAccount() } },
                    modifier = Modifier.tvControlFocus(focRefresh, RoundedCornerShape(8.dp), true),
                    interactionSource = focRefresh) {
                    // While a refresh is running, the label is replaced by an ellipsis.
                    Text(if (s.accountBusy) "…" else tr("acc.refresh"), color = DawnColors.accent)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Unlimited plans have no quota.
            if (s.isUnlimited) {
                Text(tr("acc.unlimited"), color = DawnColors.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // Double track: used vs. quota.
            TrafficDoubleTrack(usedBytes, quotaBytes)
            Spacer(Modifier.height(6.dp))
            // The daily line receives the unlimited flag so it can format the unlimited case
            // itself.
            Text(
               TrafficFormat.daily(usedBytes, quotaBytes, tUnits, s.isUnlimited),
               color = DawnColors.text, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            // This month's usage.
            Text(TrafficFormat.monthly(s.monthUsedBytes, s.monthQuotaBytes, tUnits,
                s.monthIsUnlimited), color = DawnColors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
            // fixed-quota switch — bordered control so it reads as tappable
            val isFixed = s.quotaMode.equals("fixed", ignoreCase = true)
            // Taps are disabled while trafficModeBusy is set, so a second tap cannot resend a
            // toggle based on an outdated isFixed.
            Box(modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .border(1.dp, DawnColors.edge, RoundedCornerShape(8.dp))
                .clickable(enabled = !s.trafficModeBusy) { appModel.setTrafficFixed(!isFixed) }
                .padding(horizontal = 10.dp, vertical = 5.dp)) {
                Text(
                    if (isFixed) tr("acc.fixed_on_tap") else tr("acc.fixed_off_tap"),
                    color = DawnColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Outbound mix breakdown.
            if (s.outboundMix.isNotEmpty()) {
                // The spacer is inside the check, so an empty mix leaves no extra gap.
                Spacer(Modifier.height(14.dp))
                OutboundMixSection(s.outboundMix, s.outboundCount, tUnits)
            }
        } }
        // The refresh error sits below the traffic card and shows only when non-blank.
        if (s.accountError.isNotBlank()) {
            Text(tr("acc.refresh_failed") + ": ${s.accountError}", color = DawnColors.warn, fontSize = 12.sp)
        }

        Spacer(Modifier.height(16.dp))
        CardBlock {
            Text(tr("acc.about"), color = DawnColors.muted, fontSize = 12.sp)
        }

        // Danger zone — logged-in only.
        if (s.isLoggedIn) {
            // The danger zone appears only for a logged-in account, which also keeps the delete
            // dialog from being opened by a guest.
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(DawnColors.danger.copy(alpha = 0.08f))
                    .border(1.dp, DawnColors.danger.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                    .padding(16.dp),
            ) {
                Text(tr("acc.delete"), color = DawnColors.danger, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text(tr("acc.del_warn1"), color = DawnColors.text, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Text(tr("acc.del_hint"), color = DawnColors.muted, fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                // The expected identifier is copied from s.username when the dialog opens and does
                // not follow later state updates. The typed text and any earlier error are cleared
                // on each open.
                Button(
                    onClick = {
                        // No clipboard read: the identifier to type is the account username.
                        delClipboard = s.username
                        delInput = ""; showDeleteDialog = true; appModel.clearError()
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp)
                        .tvControlFocus(focDelAcct, RoundedCornerShape(10.dp), true),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DawnColors.danger),
                    interactionSource = focDelAcct,
                ) { Text(tr("acc.del_btn"), fontWeight = FontWeight.SemiBold) }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Privacy + terms entry points — guest and logged-in alike.
        CardBlock {
            Text(tr("legal.section"), color = DawnColors.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("acc_legal"))
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The test tags acc_legal, acc_privacy and acc_terms identify these nodes.
                // Renaming a tag breaks any test that looks it up.
                TextButton(onClick = { appModel.openLegal(LegalKind.Privacy) },
                    modifier = Modifier.testTag("acc_privacy")
                        .tvControlFocus(focPrivacy, RoundedCornerShape(8.dp), true),
                    interactionSource = focPrivacy,
                ) { Text(tr("legal.privacy"), color = DawnColors.accent, fontSize = 13.sp) }
                TextButton(onClick = { appModel.openLegal(LegalKind.Terms) },
                    modifier = Modifier.testTag("acc_terms")
                        .tvControlFocus(focTerms, RoundedCornerShape(8.dp), true),
                    interactionSource = focTerms,
                ) { Text(tr("legal.terms"), color = DawnColors.accent, fontSize = 13.sp) }
            }
        }
        Spacer(Modifier.height(28.dp))

        // Account deletion modal.
        if (showDeleteDialog) {
            // Outside taps and back presses are ignored while a delete is in flight, so the dialog
            // holding the result and error stays visible.
            Dialog(onDismissRequest = { if (!s.deleteBusy) showDeleteDialog = false }) {
                CardBlock {
                    Column(Modifier.padding(20.dp)) {
                        Text(tr("acc.del_confirm_t"), color = DawnColors.danger,
                            fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        Text(tr("acc.del_must"), color = DawnColors.muted, fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        // The username is shown word-wrapped and selectable for copying.
                        Box(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(DawnColors.card)
                                .padding(10.dp),
                        ) {
                            SelectionContainer {
                                // A blank snapshot only changes what is displayed. The value
                                // compared against the input stays blank.
                                Text(delClipboard.ifBlank { tr("acc.unknown") }, color = DawnColors.warn,
                                    fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        DawnTextField(delInput, { delInput = it }, tr("acc.del_code"), modifier = Modifier.fillMaxWidth())
                        DawnError(s.deleteError)
                        Spacer(Modifier.height(14.dp))
                        // Both buttons equal width.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Cancel follows the same rule as dismissal and does nothing while
                            // deleteBusy is set.
                            Button(
                                onClick = { if (!s.deleteBusy) showDeleteDialog = false },
                                modifier = Modifier.weight(1f)
                                    .border(1.dp, DawnColors.accent, RoundedCornerShape(10.dp)),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = DawnColors.card, contentColor = DawnColors.accent),
                            ) { Text(tr("common.cancel"), fontWeight = FontWeight.SemiBold) }
                            // Enabled only for non-blank input that clipboardMatches accepts
                            // against the snapshot, so an empty field never reaches confirmDelete.
                            DawnButton(
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    scope.launch {
                                        // Only a true result logs the session out and closes the
                                        // dialog. On false, the dialog stays open with the typed
                                        // text, and s.deleteError is shown by DawnError above the
                                        // buttons.
                                        val idOk = appModel.confirmDelete(delInput, delClipboard)
                                        if (idOk) {
                                            // Session teardown runs before the dialog flag is
                                            // cleared, inside the same coroutine as the delete
                                            // call.
                                            sessionModel.handleLoggedOut(); showDeleteDialog = false
                                        }
                                    }
                                },
                                text = tr("acc.del_btn"),
                                loading = s.deleteBusy,
                                enabled = delInput.isNotBlank() && clipboardMatches(delClipboard, delInput),
                                containerColor = DawnColors.danger,
                            )
                        }
                    }
                }
            }
        }

        // logout confirmation
        if (showLogoutConfirm) {
            // The confirm button closes the dialog first and then launches logout with the session
            // value from the click's composition.
            AlertDialog(
                onDismissRequest = { showLogoutConfirm = false },
                title = { Text(tr("acc.logout"), color = DawnColors.text) },
                text = { Text(tr("acc.confirm_logout"), color = DawnColors.muted, fontSize = 13.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        showLogoutConfirm = false
                        scope.launch { logoutUser(sessionModel, appModel, session) }
                    }) { Text(tr("acc.logout"), color = DawnColors.danger, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    TextButton(onClick = { showLogoutConfirm = false }) { Text(tr("common.cancel"), color = DawnColors.muted) }
                },
            )
        }
    }
}

// Account username: starts at 18sp, shrinks in 0.5sp steps down to 13sp on
// overflow, then wraps to a second line.
@Composable
private fun AccountIdentity(username: String, modifier: Modifier = Modifier) {
    // Keyed on the username, so a new name starts again at 18sp on one line instead of inheriting
    // the size a longer name shrank to.
    var fontSize by remember(username) { mutableStateOf(18.sp) }
    var maxLines by remember(username) { mutableStateOf(1) }
    Text(
        username,
        modifier = modifier,
        color = DawnColors.text,
        fontSize = fontSize,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        softWrap = maxLines > 1,
        maxLines = maxLines,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow) {
                // Each change here recomposes and triggers another layout, so this runs once per
                // step: (18 - 13) / 0.5 = 10 shrink passes, then one pass that allows a second
                // line.
                when {
                    // Shrink until 13sp, then allow a second line.
                    fontSize.value > 13f -> fontSize = (fontSize.value - 0.5f).sp
                    // Once the text is at 13sp on two lines, neither branch matches, so the state
                    // stops changing and any remaining overflow is cut off with an ellipsis.
                    maxLines == 1 -> maxLines = 2
                }
            }
        },
    )
}
