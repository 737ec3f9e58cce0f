/*
 * Chooses the delete button's localized text from the app state's busy flag, with fixed styling.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppUiState

/**
 * Текст кнопки удаления: «acc.saving», пока идёт удаление, иначе «acc.del_confirm».
 */
@Composable
fun RowScope.DeleteButtonLabel(app: State<com.ellerel.app.model.AppUiState>) {
    // Reading app.value here subscribes the label, so it recomposes when deleteBusy changes.
    val busy = app.value.deleteBusy
    val labelKey = if (busy) "acc.saving" else "acc.del_confirm"
    // Color and weight stay the same in both states, and only the translation key changes.
    Text(tr(labelKey), color = Color.White, fontWeight = FontWeight.SemiBold)
}
