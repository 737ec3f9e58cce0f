/*
 * Renders the account section inside an enclosing column: an avatar initial, the identity and
 * status lines, a logout button and a collapsible change-password form. All state is hoisted: the
 * caller owns the visibility flags, the three password fields and every interaction source, while
 * this block only reads the observed AppUiState and writes those holders. Logout just raises a
 * flag for the caller to act on. Saving passes the typed passwords to the model, whose busy flag
 * and message then flow back into the form on recomposition.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.AppUiState
import com.ellerel.app.ui.theme.DawnColors
import com.ellerel.app.ui.tvControlFocus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The ColumnScope receiver means the composable must be called inside a Column, and every child
 * here is emitted into that column. Each interaction source is given both to its control's
 * interactionSource and to tvControlFocus, so the focus styling tracks that same control. The one
 * pwActions instance is shared by all three password fields.
 */
@Composable
fun ColumnScope.AccountCardBlock(
    appModel: AppModel,
    app: State<AppUiState>,
    showLogout: MutableState<Boolean>,
    logoutSource: MutableInteractionSource,
    showChange: MutableState<Boolean>,
    changeSource: MutableInteractionSource,
    oldPw: MutableState<String>,
    oldSource: MutableInteractionSource,
    newPw: MutableState<String>,
    newSource: MutableInteractionSource,
    newPw2: MutableState<String>,
    new2Source: MutableInteractionSource,
    saveSource: MutableInteractionSource,
    pwActions: KeyboardActions,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Uppercases the first character of the username, so "alice" gives "A". An empty username,
        // or one whose first character is whitespace, yields a blank string and falls back to "Q".
        val initial = app.value.username.take(1).uppercase().ifBlank { "Q" }
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(DawnColors.accent.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(initial, color = DawnColors.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives this column the row width left after the 52dp avatar and the 14dp
        // spacer, so long text ellipsizes instead of overflowing.
        Column(Modifier.weight(1f)) {
            AccountIdentity(
                username = app.value.username.ifBlank { tr("acc.logged_out") },
                modifier = Modifier.fillMaxWidth().testTag("acc_name"),
            )
            Text(
                if (app.value.isLoggedIn) tr("acc.logged_in") else tr("acc.logged_out"),
                color = if (app.value.isLoggedIn) DawnColors.ok else DawnColors.muted,
                fontSize = 13.sp,
                modifier = Modifier.testTag("acc_signed_in"),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subscription line depends on vpnOk, not on isLoggedIn. A date is added only for
            // a positive subExpiresAt, while null, zero or negative values show the plain valid
            // label.
            val expiry = if (app.value.vpnOk) {
                val expiresAt = app.value.subExpiresAt
                if (expiresAt != null && expiresAt > 0L) {
                    // Values below 10^10 are treated as seconds, larger ones as milliseconds
                    val ms = if (expiresAt < 10_000_000_000L) expiresAt * 1000 else expiresAt
                    // Locale.US keeps the pattern's digits in ASCII whatever the UI language. The
                    // formatter uses the device's default time zone, so the shown day can differ
                    // between zones for the same timestamp.
                    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
                    "${tr("acc.valid")} · ${tr("acc.expires")} $date"
                } else {
                    tr("acc.valid")
                }
            } else {
                tr("acc.unsubscribed")
            }
            Text(
                expiry,
                color = if (app.value.vpnOk) DawnColors.ok else DawnColors.muted,
                fontSize = 12.sp,
                modifier = Modifier.testTag("acc_expiry"),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The exclusive label is independent of vpnOk, so it can appear under either
            // subscription line.
            if (app.value.exclusive) {
                Text(tr("srv.exclusive"), color = DawnColors.accent, fontSize = 12.sp)
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // The button only sets showLogout and performs no logout itself, so the caller must observe
    // the flag and run the actual confirmation or sign-out.
    Button(
        onClick = { showLogout.value = true },
        modifier = Modifier.fillMaxWidth().height(42.dp)
            .testTag("acc_logout")
            .tvControlFocus(logoutSource, RoundedCornerShape(10.dp), minimalFocus = true),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DawnColors.danger.copy(alpha = 0.14f)),
        interactionSource = logoutSource,
    ) {
        Text(tr("acc.logout"), color = DawnColors.danger, fontWeight = FontWeight.SemiBold)
    }
    Spacer(Modifier.height(8.dp))
    // Each press both toggles the form and clears the model's error, whether the form is opening
    // or closing.
    Button(
        onClick = { showChange.value = !showChange.value; appModel.clearError() },
        modifier = Modifier.fillMaxWidth().height(42.dp)
            .testTag("acc_change_pw")
            .tvControlFocus(changeSource, RoundedCornerShape(10.dp), minimalFocus = true),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DawnColors.accent.copy(alpha = 0.14f)),
        interactionSource = changeSource,
    ) {
        Text(tr("acc.change_pw"), color = DawnColors.accent, fontWeight = FontWeight.SemiBold)
    }
    // Hiding the form does not reset oldPw, newPw or newPw2, because the caller owns them, so
    // typed values reappear when the form is reopened.
    if (showChange.value) {
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = oldPw.value,
            onValueChange = { oldPw.value = it },
            modifier = Modifier.fillMaxWidth().tvControlFocus(
                oldSource,
                RoundedCornerShape(8.dp),
            ),
            label = { Text(tr("acc.old_pw")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = pwActions,
            singleLine = true,
            interactionSource = oldSource,
        )
        OutlinedTextField(
            value = newPw.value,
            onValueChange = { newPw.value = it },
            modifier = Modifier.fillMaxWidth().tvControlFocus(
                newSource,
                RoundedCornerShape(8.dp),
            ),
            label = { Text(tr("acc.new_pw")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = pwActions,
            singleLine = true,
            interactionSource = newSource,
        )
        // Only this last field requests ImeAction.Done. Since all three fields share pwActions,
        // what Next and Done actually do is decided by the caller.
        OutlinedTextField(
            value = newPw2.value,
            onValueChange = { newPw2.value = it },
            modifier = Modifier.fillMaxWidth().tvControlFocus(
                new2Source,
                RoundedCornerShape(8.dp),
            ),
            label = { Text(tr("acc.new_pw2")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = pwActions,
            singleLine = true,
            interactionSource = new2Source,
        )
        // The three raw values go to changePassword with no check in this block. Disabling the
        // button while passwordBusy is set stops a second submission until the model clears the
        // flag.
        TextButton(
            onClick = { appModel.changePassword(oldPw.value, newPw.value, newPw2.value) },
            modifier = Modifier.tvControlFocus(
                saveSource,
                RoundedCornerShape(8.dp),
                minimalFocus = true,
            ),
            enabled = !app.value.passwordBusy,
            interactionSource = saveSource,
        ) {
            // The spinner replaces the label while the request runs, keeping the button's slot in
            // place.
            if (app.value.passwordBusy) {
                CircularProgressIndicator(Modifier.size(16.dp), color = DawnColors.accent, strokeWidth = 2.dp)
            } else {
                Text(tr("acc.save_pw"), color = DawnColors.accent)
            }
        }
        // The message is shown only when it is non-null and non-blank. It is then passed through
        // StatusCopy.localize with the current language, so it is displayed in the UI language
        // rather than as stored.
        app.value.passwordMessage?.takeIf { it.isNotBlank() }?.let {
            Text(StatusCopy.localize(app.value.passwordMessage, app.value.language), color = DawnColors.accent, fontSize = 13.sp)
        }
    }
}
