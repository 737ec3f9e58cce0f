/*
 * Maps the DawnColors palette onto a Material 3 dark scheme and wraps content in MaterialTheme, so
 * components like Button pick up these colors without being passed them. DawnTypography keeps a
 * label style separate from the Material typography.
 */
package com.ellerel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not listed keep darkColorScheme defaults. outline uses the translucent separator, which
 * gives outlined buttons a faint border.
 */
private val DarkColors = darkColorScheme(
    primary          = DawnColors.accent,
    onPrimary        = Color.White,
    secondary        = DawnColors.muted,
    onSecondary      = DawnColors.text,
    background       = DawnColors.bg,
    onBackground     = DawnColors.text,
    surface          = DawnColors.bgCard,
    onSurface        = DawnColors.text,
    surfaceVariant   = DawnColors.navBg,
    error            = DawnColors.danger,
    onError          = Color.White,
    outline          = DawnColors.separator
)

@Composable
fun ElleRelTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}

object DawnTypography {
    /** Navigation labels; the line height keeps two-line TV rail labels tight. */
    val label = TextStyle(fontSize = 12.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium)
}
