package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

/**
 * Log in or sign up. Every field lives in AppUiState and is written through updateAuth, so the
 * typed text survives a trip to the legal pages.
 */
@Composable
fun AuthScreen(appModel: AppModel) {
    val s by appModel.state.collectAsState()
    val register = s.authIsRegister
    val actions = imeActions { if (!s.authBusy) appModel.loginOrRegister() }
    val hidden = if (s.showPassword) VisualTransformation.None else PasswordVisualTransformation()
    PromptScreen(null, tr("auth.tagline")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ModeTab(tr("auth.login"), !register, "auth_mode_login") { appModel.updateAuth(isRegister = false) }
            ModeTab(tr("auth.register"), register, "auth_mode_register") { appModel.updateAuth(isRegister = true) }
        }
        Spacer(Modifier.height(12.dp))
        AuthField(s.authUser, { appModel.updateAuth(user = it) }, tr("auth.username"), "auth_user", actions)
        if (register) {
            AuthField(
                s.authEmail, { appModel.updateAuth(email = it) }, tr("auth.email"), "auth_email", actions,
                keyboardType = KeyboardType.Email,
            )
        }
        AuthField(
            s.authPass, { appModel.updateAuth(pass = it) }, tr("auth.password"), "auth_pass", actions,
            keyboardType = KeyboardType.Password,
            visual = hidden,
            imeAction = if (register) ImeAction.Next else ImeAction.Done,
        )
        if (register) {
            AuthField(
                s.authPass2, { appModel.updateAuth(pass2 = it) }, tr("auth.password2"), "auth_pass2", actions,
                keyboardType = KeyboardType.Password,
                visual = hidden,
                imeAction = ImeAction.Done,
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
        val err = s.errorText
        if (!err.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                StatusCopy.localize(err, s.language),
                color = DawnColors.danger,
                fontSize = 13.sp,
                modifier = Modifier.testTag("auth_error"),
            )
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton(tr(if (register) "auth.register" else "auth.login"), s.authBusy, true, "auth_submit") {
            appModel.loginOrRegister()
        }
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

@Composable
private fun AuthField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    tag: String,
    actions: androidx.compose.foundation.text.KeyboardActions,
    keyboardType: KeyboardType = KeyboardType.Text,
    visual: VisualTransformation = VisualTransformation.None,
    imeAction: ImeAction = ImeAction.Next,
) {
    val source = rememberTvSource()
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visual,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = actions,
        interactionSource = source,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag(tag)
            .tvControlFocus(source, RoundedCornerShape(8.dp)),
    )
}

/** Screen frame shared by the sign-in steps and prompts: a heading, a muted line, then [content]. */
@Composable
internal fun PromptScreen(title: String?, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 28.dp),
    ) {
        if (title != null) {
            Text(title, color = DawnColors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
        }
        Text(subtitle, color = DawnColors.muted, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        content()
    }
}

/** Full-width accent button; [busy] swaps the label for a spinner and disables it. */
@Composable
internal fun PrimaryButton(text: String, busy: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit) {
    val source = rememberTvSource()
    Button(
        onClick = onClick,
        enabled = enabled && !busy,
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .testTag(tag)
            .tvControlFocus(source, RoundedCornerShape(10.dp), true),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = DawnColors.accent),
        interactionSource = source,
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}
