/*
 * Holds the app's fixed ARGB palette, which both the screens and the Material theme use. separator
 * is white at 8% opacity, so it tints whatever lies beneath it.
 */
package com.ellerel.app.ui.theme

import androidx.compose.ui.graphics.Color

object DawnColors {
    val bg       = Color(0xFF0C101C)
    val bgCard   = Color(0xFF182034)
    val text     = Color(0xFFF0F4FA)
    val muted    = Color(0xFF8494AC)
    val accent   = Color(0xFF40C4A8)
    val ok       = Color(0xFF3DDC97)
    val warn     = Color(0xFFF5A623)
    val danger   = Color(0xFFFF5E3B)
    val navBg    = Color(0xFF101422)
    val separator = Color.White.copy(alpha = 0.08f)
}
