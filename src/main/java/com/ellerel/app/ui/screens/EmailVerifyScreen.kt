package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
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
    val codeSource = rememberTvSource()
    val resendSource = rememberTvSource()
    PromptScreen(tr("auth.verify_title"), tr("auth.verify_sub")) {
        if (s.pendingVerifyEmail.isNotBlank()) {
            Text(s.pendingVerifyEmail, color = DawnColors.accent, fontSize = 14.sp)
            Spacer(Modifier.height(16.dp))
        }
        OutlinedTextField(
            value = s.verifyCode,
            onValueChange = { appModel.updateAuth(verifyCode = it) },
            label = { Text(tr("auth.code")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = imeActions { if (!s.verifyBusy) appModel.submitEmailVerification() },
            interactionSource = codeSource,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("verify_code")
                .tvControlFocus(codeSource, RoundedCornerShape(8.dp)),
        )
        val err = s.errorText
        if (!err.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(StatusCopy.localize(err, s.language), color = DawnColors.danger, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton(tr("auth.verify_btn"), s.verifyBusy, true, "verify_submit") { appModel.submitEmailVerification() }
        TextButton(
            onClick = { appModel.resendEmailVerification() },
            enabled = !s.verifyBusy,
            modifier = Modifier.tvControlFocus(resendSource, RoundedCornerShape(8.dp), true),
            interactionSource = resendSource,
        ) { Text(tr("auth.resend"), color = DawnColors.accent) }
    }
}
