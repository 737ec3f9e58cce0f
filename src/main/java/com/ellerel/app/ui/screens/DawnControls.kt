/*
 * Shared building blocks for the sign-in and prompt screens. Each interactive control gets its own
 * interaction source from `rememberTvSource`. That source is handed both to the Material component
 * and to `tvControlFocus`, so the TV focus ring follows the component's own focus.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.ui.imeActions
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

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
        // A null title skips both the heading and its spacer.
        if (title != null) {
            Text(title, color = DawnColors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
        }
        Text(subtitle, color = DawnColors.muted, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        content()
    }
}

/** Single-line field with its own TV focus ring. */
@Composable
fun DawnTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: KeyboardActions = imeActions(),
) {
    // The same source is given to the field and to its focus modifier; two separate sources would
    // let the focus ring and the field disagree.
    val source = rememberTvSource()
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = onImeAction,
        interactionSource = source,
        modifier = modifier.tvControlFocus(source, RoundedCornerShape(12.dp)),
    )
}

/** 46 dp button; [loading] swaps the label for a spinner and disables it. */
@Composable
fun DawnButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    containerColor: Color = DawnColors.accent,
) {
    val source = rememberTvSource()
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.height(46.dp).tvControlFocus(source, RoundedCornerShape(10.dp), true),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor),
        interactionSource = source,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** An error line under a form; nothing when [message] is null or blank. */
@Composable
fun DawnError(message: String?) {
    // Returning before the spacer leaves no empty gap when there is no message.
    if (message.isNullOrBlank()) return
    Spacer(Modifier.height(8.dp))
    Text(message, color = DawnColors.danger, fontSize = 13.sp)
}
