package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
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

/**
 * Builds the account page from three observed flows: app state, session state and notification
 * state. The dialog flags and the typed fields live here in remembered state. The same holder
 * objects go to AccountCardBlock, AccountScreenCard and the logout dialog, which read and write
 * them. Everything is remembered only for this composition, so leaving the screen drops the typed
 * passwords and any open dialog.
 */
@Composable
fun AccountScreen(appModel: AppModel, sessionModel: SessionModel) {
    // The State object itself is kept, not just its value, because the child card composables
    // receive it and read the current value themselves; `s` is a delegated view used for the reads
    // in this function.
    val appState = appModel.state.collectAsState()
    val s by appState
    // Kept as a State rather than a value so AccountScreenCard and logoutAccount can read the
    // session at the moment they act.
    val session = sessionModel.state.collectAsState()
    val notifs by appModel.notifications.state.collectAsState()
    // These three flags each control one dialog or panel: the password form, the logout
    // confirmation and the delete modal. Children flip them through the shared holders.
    val showChangePw = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // The delete fields are reset to empty each time the delete button is pressed; the three
    // password fields below are never cleared in this function.
    val delUser = remember { mutableStateOf("") }
    val delPass = remember { mutableStateOf("") }
    val oldPw = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    val confirmPw = remember { mutableStateOf("") }
    // Logout and the children's async work launch in this scope, which is tied to this composition
    // and is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Keyboard "Done" performs the password change.
    val pwDone = imeActions { if (!s.passwordBusy) appModel.changePassword(oldPw.value, newPw.value, confirmPw.value) }
    // Every control carries its own tvControlFocus ring.
    val focChangePw = rememberTvSource(); val focOldPw = rememberTvSource()
    val focNewPw = rememberTvSource(); val focConfirmPw = rememberTvSource()
    val focPwSubmit = rememberTvSource(); val focLogout = rememberTvSource()
    val focRefresh = rememberTvSource(); val focDelAcct = rememberTvSource()
    val focPrivacy = rememberTvSource(); val focTerms = rememberTvSource()
    // Traffic units follow the account language.
    val tUnits = TrafficFormat.Units.forLang(s.language)
    // Raw byte counts are passed on unformatted; AccountCardContent receives them together with
    // tUnits.
    val usedBytes = s.usedTotalBytes
    val quotaBytes = s.trafficQuotaBytes
    // A blank plan name falls back to the exclusive label or "unknown".
    val planDisplay = s.planName.ifBlank {
        if (s.exclusive) tr("acc.plan_ex") else tr("acc.unknown")
    }
    // Refresh account data when the screen is entered.
    LaunchedEffect(Unit) { appModel.refreshAccount() }

    // Modifier order matters here: background is applied before scrolling, so it fills the whole
    // screen, and the padding comes after verticalScroll, so it scrolls along with the content.
    Column(
        modifier = Modifier.fillMaxSize().background(DawnColors.bg)
            .verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("acc.title"), color = DawnColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // The bell appears only for logged-in users; it shows the unread count and opens the
            // inbox through the notifications model.
            if (s.isLoggedIn) NotificationsBell(
                notifs.unreadCount,
                { appModel.notifications.openInbox() },
            )
        }
        Spacer(Modifier.height(16.dp))

        // Account identity, logout and password change.
        CardBlock {
            // Receives both the mutable holders and their focus sources, plus pwDone, so the
            // card's fields and the keyboard Done action drive the same changePassword call.
            AccountCardBlock(
                appModel, appState, showLogoutConfirm, focLogout, showChangePw, focChangePw,
                oldPw, focOldPw, newPw, focNewPw, confirmPw, focConfirmPw, focPwSubmit, pwDone,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Traffic — displayed in the account language units.
        CardBlock {
            // The plan label, byte totals and units are computed above from the current snapshot;
            // scope and appState let the card start a refresh and watch its progress.
            AccountCardContent(planDisplay, usedBytes, quotaBytes, focRefresh, scope, appModel, tUnits, appState)
        }
        // The refresh error is shown below the traffic card and stays until accountError is blank
        // again; opening the delete dialog clears it through clearError.
        if (s.accountError.isNotBlank()) {
            Text(tr("acc.refresh_failed") + ": ${s.accountError}", color = DawnColors.warn, fontSize = 12.sp)
        }

        Spacer(Modifier.height(16.dp))
        CardBlock {
            Text(tr("acc.about"), color = DawnColors.muted, fontSize = 12.sp)
        }

        // Danger zone — logged-in only.
        if (s.isLoggedIn) {
            Spacer(Modifier.height(16.dp))
            // clip is placed before background and border so the tinted fill is cut to the same
            // 14dp rounded shape as the outline.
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
                // The typed account, password and any earlier error are cleared on each open.
                Button(
                    onClick = {
                        delUser.value = ""; delPass.value = ""
                        showDeleteDialog.value = true; appModel.clearError()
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
                // Both legal buttons call the same openLegal entry and differ only in LegalKind;
                // the test tags let UI tests find them.
                TextButton(onClick = { appModel.openLegal(LegalKind.Privacy) },
                    modifier = Modifier.testTag("acc_privacy")
                        .tvControlFocus(focPrivacy, RoundedCornerShape(8.dp), true),
                    interactionSource = focPrivacy,
                ) { Text(tr("auth.privacy"), color = DawnColors.accent, fontSize = 13.sp) }
                TextButton(onClick = { appModel.openLegal(LegalKind.Terms) },
                    modifier = Modifier.testTag("acc_terms")
                        .tvControlFocus(focTerms, RoundedCornerShape(8.dp), true),
                    interactionSource = focTerms,
                ) { Text(tr("auth.terms"), color = DawnColors.accent, fontSize = 13.sp) }
            }
        }
        Spacer(Modifier.height(28.dp))

        // Account deletion modal: the full confirmation card (warnings, account and password).
        if (showDeleteDialog.value) {
            // Outside taps and back presses are ignored while deleteBusy is true, so the modal
            // stays open while a delete request is running.
            Dialog(onDismissRequest = { if (!s.deleteBusy) showDeleteDialog.value = false }) {
                // AccountScreenCard returns a composable that is invoked at once by the trailing
                // (). It receives showDeleteDialog so it can close the modal itself.
                AccountScreenCard(scope, session, sessionModel, appModel, appState, delUser, delPass, showDeleteDialog)()
            }
        }

        // logout confirmation
        if (showLogoutConfirm.value) {
            // Confirming first hides the dialog and then starts logoutAccount in the screen scope;
            // cancelling only hides it.
            AlertDialog(
                onDismissRequest = { showLogoutConfirm.value = false },
                title = { Text(tr("acc.logout"), color = DawnColors.text) },
                text = { Text(tr("acc.logout_confirm"), color = DawnColors.muted, fontSize = 13.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        showLogoutConfirm.value = false
                        scope.launch { logoutAccount(sessionModel, appModel, session) }
                    }) { Text(tr("acc.logout"), color = DawnColors.danger, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    TextButton(onClick = { showLogoutConfirm.value = false }) { Text(tr("common.cancel"), color = DawnColors.muted) }
                },
            )
        }
    }
}

// Account username: starts at 18sp, shrinks in 0.5sp steps down to 13sp on
// overflow, then wraps to a second line.
@Composable
internal fun AccountIdentity(username: String, modifier: Modifier = Modifier) {
    // Both values are remembered with username as the key, so a new name starts again at 18sp on a
    // single line.
    var fontSize by remember(username) { mutableStateOf(18.sp) }
    var maxLines by remember(username) { mutableStateOf(1) }
    // softWrap is tied to maxLines, so on one line the text overflows horizontally instead of
    // wrapping; wrapping is allowed only after the switch to two lines.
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
                // Each overflowing layout changes the state, which causes a new layout pass. Going
                // from 18sp down to 13sp takes 10 passes of 0.5sp, and the next overflow switches
                // to 2 lines. If text still overflows at 13sp on 2 lines, neither branch matches,
                // so it settles with an ellipsis.
                when {
                    // Shrink until 13sp, then allow a second line.
                    fontSize.value > 13f -> fontSize = (fontSize.value - 0.5f).sp
                    maxLines == 1 -> maxLines = 2
                }
            }
        },
    )
}
