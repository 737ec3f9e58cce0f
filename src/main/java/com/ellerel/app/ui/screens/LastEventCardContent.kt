/*
 * Renders the text of an event card as a full-width, start-aligned column: a semi-bold title in
 * the given colour, then an optional reason and an optional time, spaced 6 dp apart. A caller
 * builds it with the strings and colour, then calls Content from inside a ColumnScope. Each line
 * carries its own test tag so UI tests can find it.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.ui.theme.DawnColors

internal class LastEventCardContent(
    private val title: String,
    private val titleColor: Color,
    private val reason: String,
    private val time: String,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is capped at three lines with an ellipsis, while the reason below has no
            // line cap and wraps as far as it needs.
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth().testTag("log_title"),
                color = titleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            // A blank reason (empty or only whitespace) leaves out the Text entirely, so no empty
            // row and no extra 6 dp gap appear.
            if (reason.isNotBlank()) {
                Text(
                    text = reason,
                    modifier = Modifier.fillMaxWidth().testTag("log_reason"),
                    color = DawnColors.text,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Start,
                )
            }
            // The same blank check applies to the time, which is muted, smallest and capped at two
            // lines.
            if (time.isNotBlank()) {
                Text(
                    text = time,
                    modifier = Modifier.fillMaxWidth().testTag("log_time"),
                    color = DawnColors.muted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
