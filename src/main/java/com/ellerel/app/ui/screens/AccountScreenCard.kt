/*
 * Renders the delete-account confirmation card: localized warnings, a username field and a masked
 * password field, an optional error line, a danger-coloured confirm button and a cancel button.
 * The class holds the models, the coroutine scope and caller-owned states, and each call of invoke
 * reads the current app state. Typed input lives in delUser and delPass, so it survives
 * recomposition and the caller decides when to clear it. Confirm launches runAccountDelete with
 * those states plus showDelete. The deleteBusy flag in app state disables confirm, swaps its label
 * for a spinner and makes cancel do nothing while it is true.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.AppUiState
import com.ellerel.app.model.SessionModel
import com.ellerel.app.model.SessionUiState
import com.ellerel.app.ui.imeActions
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState parameters are shared with the caller: this card writes typed text into delUser
 * and delPass and clears showDelete, and the caller reads showDelete to decide whether the card is
 * shown.
 */
internal class AccountScreenCard(
    private val scope: CoroutineScope,
    private val session: State<SessionUiState>,
    private val sessionModel: SessionModel,
    private val appModel: AppModel,
    private val app: State<AppUiState>,
    private val delUser: MutableState<String>,
    private val delPass: MutableState<String>,
    private val showDelete: MutableState<Boolean>
) {
    /**
     * Declared as the invoke operator so an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {

    // ── Delete account card ───────────────────────────────────
        Surface(modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = DawnColors.bgCard) {
            // Because verticalScroll comes before padding, the 20dp padding sits inside the
            // scrolled content, so long warnings and both fields stay reachable on short screens.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(tr("acc.del_title"), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                     color = DawnColors.text)
                Spacer(Modifier.height(10.dp))
                Text(tr("acc.del_warn1"), fontSize = 13.sp, color = DawnColors.text)
                Spacer(Modifier.height(8.dp))
                Text(tr("acc.del_warn2"), fontSize = 12.sp, color = DawnColors.muted)
                Spacer(Modifier.height(4.dp))
                Text(tr("acc.del_warn3"), fontSize = 12.sp, color = DawnColors.muted)
                Spacer(Modifier.height(4.dp))
                Text(tr("acc.del_warn4"), fontSize = 12.sp, color = DawnColors.muted)
                Spacer(Modifier.height(12.dp))

                // Each field gets its own interaction source, passed both to the field and to
                // tvControlFocus, so both observe that field's own interactions.
                val delUserSrc = rememberTvSource()
                val delPassSrc = rememberTvSource()
                // Shared IME handling for both confirmation fields
                val actions = imeActions()
                // Username requests ImeAction.Next and password ImeAction.Done; both use the same
                // actions object, so what each key does comes from imeActions.
                OutlinedTextField(
                    value = delUser.value, onValueChange = { delUser.value = it },
                    label = { Text(tr("acc.del_user")) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().tvControlFocus(delUserSrc, RoundedCornerShape(8.dp)),
                    interactionSource = delUserSrc,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = actions,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = delPass.value, onValueChange = { delPass.value = it },
                    label = { Text(tr("acc.del_pass")) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().tvControlFocus(delPassSrc, RoundedCornerShape(8.dp)),
                    interactionSource = delPassSrc,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = actions,
                )

                // isNullOrBlank hides the line for a null, empty or whitespace-only message; the
                // text goes through StatusCopy.localize with the current language rather than tr,
                // since it is a status value and not a fixed key.
                if (!app.value.deleteMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(StatusCopy.localize(app.value.deleteMessage, app.value.language),
                         fontSize = 12.sp, color = DawnColors.danger)
                }

                Spacer(Modifier.height(16.dp))
                // The click does not wait for the delete: it launches a coroutine in scope and
                // returns, so each tap made while enabled starts a separate runAccountDelete call.
                Button(
                    onClick = {
                        scope.launch {
                            // The typed username and password states and showDelete are passed in,
                            // so runAccountDelete can read the confirmation input and close the card
                            // itself.
                            runAccountDelete(sessionModel, appModel, session,
                                          delUser, delPass, showDelete)
                        }
                    },
                    enabled = !app.value.deleteBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = DawnColors.danger),
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth().height(46.dp)
                ) {
                    // The 18dp spinner with a 2dp stroke fits inside the 46dp-high button, so the
                    // button keeps its size while busy.
                    if (app.value.deleteBusy) CircularProgressIndicator(
                        Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text(tr("acc.del_confirm"), color = Color.White,
                              fontWeight = FontWeight.Bold)
                }
                // Cancel only clears showDelete, and only when no delete is running; the typed
                // username and password stay in their states.
                TextButton(
                    onClick = { if (!app.value.deleteBusy) showDelete.value = false },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(tr("common.cancel"), color = DawnColors.muted) }
            }
        }
    }
}
