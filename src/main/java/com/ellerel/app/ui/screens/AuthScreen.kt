/*
 * Renders the login and registration form from the app state. Every edit goes to `updateAuth`, and
 * submitting goes through `loginOrRegister`. Register mode adds an email field and a second
 * password field, and changes the labels and the keyboard action.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.ui.imeActions
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.theme.DawnColors

/**
 * Log in or sign up. Every field lives in AppUiState and is written through updateAuth, so the
 * typed text survives a trip to the legal pages.
 */
@Composable
fun AuthScreen(appModel: AppModel) {
    val s by appModel.state.collectAsState()
    val register = s.authIsRegister
    // The keyboard's submit path checks `authBusy` itself, while the button relies on its loading
    // state to block repeat taps.
    val actions = imeActions { if (!s.authBusy) appModel.loginOrRegister() }
    // One transformation is shared by both password fields, so the show/hide toggle reveals or
    // hides both together.
    val hidden = if (s.showPassword) VisualTransformation.None else PasswordVisualTransformation()
    // A null title leaves only the tagline above the form.
    PromptScreen(null, tr("auth.tagline")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ModeTab(tr("auth.login"), !register, "auth_mode_login") { appModel.updateAuth(isRegister = false) }
            ModeTab(tr("auth.register"), register, "auth_mode_register") { appModel.updateAuth(isRegister = true) }
        }
        Spacer(Modifier.height(12.dp))
        DawnTextField(s.authUser, { appModel.updateAuth(user = it) }, tr("auth.username"), field("auth_user"), onImeAction = actions)
        if (register) {
            DawnTextField(
                s.authEmail, { appModel.updateAuth(email = it) }, tr("auth.email"), field("auth_email"),
                keyboardType = KeyboardType.Email, onImeAction = actions,
            )
        }
        DawnTextField(
            s.authPass, { appModel.updateAuth(pass = it) }, tr("auth.password"), field("auth_pass"), hidden,
            KeyboardType.Password, if (register) ImeAction.Next else ImeAction.Done, actions,
        )
        if (register) {
            DawnTextField(
                s.authPass2, { appModel.updateAuth(pass2 = it) }, tr("auth.password2"), field("auth_pass2"), hidden,
                KeyboardType.Password, ImeAction.Done, actions,
            )
        }
        Text(
            tr(if (s.showPassword) "auth.hide" else "auth.show"),
            color = DawnColors.accent,
            fontSize = 13.sp,
            modifier = Modifier
                .tvActivate(shape = RoundedCornerShape(8.dp)) { appModel.updateAuth(showPassword = !s.showPassword) }
                .padding(vertical = 6.dp),
        )
        ToggleRow(tr("auth.remember_user"), s.rememberUser, onChange = { appModel.updateAuth(rememberUser = it) })
        ToggleRow(tr("auth.remember_pass"), s.rememberPassword, onChange = { appModel.updateAuth(rememberPassword = it) })
        // The error is localized at render time, so it follows a language change.
        DawnError(s.errorText?.let { StatusCopy.localize(it, s.language) })
        Spacer(Modifier.height(16.dp))
        DawnButton(
            onClick = { appModel.loginOrRegister() },
            text = tr(if (register) "auth.register" else "auth.login"),
            modifier = field("auth_submit"),
            loading = s.authBusy,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextButton(onClick = { appModel.openLegal(LegalKind.Privacy) }) {
                Text(tr("auth.privacy"), color = DawnColors.muted, fontSize = 13.sp)
            }
            TextButton(onClick = { appModel.openLegal(LegalKind.Terms) }) {
                Text(tr("auth.terms"), color = DawnColors.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Draws one mode label; the selected tab is drawn in the accent colour and bold, the other in the
 * muted colour.
 */
@Composable
private fun ModeTab(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) DawnColors.accent else DawnColors.muted,
        fontSize = 18.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .testTag(tag)
            .tvActivate(shape = RoundedCornerShape(8.dp), onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 6.dp),
    )
}

/**
 * Shared field modifier: full width, vertical spacing, and the test tag that identifies the field.
 */
private fun field(tag: String): Modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag(tag)
