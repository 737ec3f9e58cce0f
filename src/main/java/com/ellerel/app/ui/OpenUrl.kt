package com.ellerel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.ellerel.app.i18n.tr

/** Close-button label content. */
private val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = tr("tv.link_close"), fontWeight = FontWeight.SemiBold)
}
