/*
 * Collects the emailed verification code into app state through `updateAuth` and submits it with
 * `submitEmailVerification`, either from the keyboard's Done key or from the button. Resending is
 * disabled while a verification is in progress. Errors are localized to the current language.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.ui.imeActions
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

/** The portal asks for the emailed code before the account can be used. */
@Composable
fun EmailVerifyScreen(appModel: AppModel) {
    val s by appModel.state.collectAsState()
    val resendSource = rememberTvSource()
    PromptScreen(tr("auth.verify_title"), tr("auth.verify_sub")) {
        // The address line and its spacer are shown only when a pending email is known.
        if (s.pendingVerifyEmail.isNotBlank()) {
            Text(s.pendingVerifyEmail, color = DawnColors.accent, fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
        }
        DawnTextField(
            s.verifyCode, { appModel.updateAuth(verifyCode = it) }, tr("auth.code"),
            Modifier.fillMaxWidth().testTag("verify_code"),
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
            onImeAction = imeActions { if (!s.verifyBusy) appModel.submitEmailVerification() },
        )
        DawnError(s.errorText?.let { StatusCopy.localize(it, s.language) })
        Spacer(Modifier.height(16.dp))
        DawnButton(
            onClick = { appModel.submitEmailVerification() },
            text = tr("auth.verify_btn"),
            modifier = Modifier.fillMaxWidth().testTag("verify_submit"),
            loading = s.verifyBusy,
        )
        // The resend control has its own focus source so the TV ring follows the text button's
        // focus.
        TextButton(
            onClick = { appModel.resendEmailVerification() },
            enabled = !s.verifyBusy,
            modifier = Modifier.tvControlFocus(resendSource, RoundedCornerShape(8.dp), true),
            interactionSource = resendSource,
        ) { Text(tr("auth.resend"), color = DawnColors.accent) }
    }
}
