/*
 * Shows either the privacy or the terms document, picked by state.legalKind, on a full-screen page
 * with a back button and a heading. LegalDocScreen reads the matching title, summary, body,
 * loading flag, error flag and URL from AppModel state and hands them to LegalArticle.
 * LegalArticle shows one of three views: a spinner, an error with retry and browser buttons, or
 * the scrollable text. Back calls closeLegal and retry calls retryLegal with the current kind.
 * Each button gets its own interaction source from rememberTvSource, which tvControlFocus uses to
 * style it when focused.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.ui.rememberExternalLinkOpener
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

@Composable
fun LegalDocScreen(appModel: AppModel) {
    val state by appModel.state.collectAsState()
    val openUrl = rememberExternalLinkOpener()
    val src = rememberTvSource()
    // Every field below uses the same test: Privacy selects the privacy fields, and any other kind
    // selects the terms fields.
    val kind = state.legalKind
    val title = if (kind == LegalKind.Privacy) state.privacyTitle else state.termsTitle
    val summary = if (kind == LegalKind.Privacy) state.privacySummary else state.termsSummary
    val body = if (kind == LegalKind.Privacy) state.privacyBody else state.termsBody
    val loading = if (kind == LegalKind.Privacy) state.privacyLoading else state.termsLoading
    val err = if (kind == LegalKind.Privacy) state.privacyError else state.termsError
    val url = if (kind == LegalKind.Privacy) state.privacyUrl else state.termsUrl
    Column(
        Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .padding(16.dp),
    ) {
        // The same src goes to both tvControlFocus and interactionSource, so the focus styling
        // follows this button's own focus and press state.
        TextButton(
            onClick = { appModel.closeLegal() },
            modifier =
                Modifier.tvControlFocus(
                    src,
                    RoundedCornerShape(8.dp),
                    true,
                ),
            interactionSource = src,
        ) { Text(tr("common.back"), color = DawnColors.accent) }
        // A blank title, for example an empty string before the document has loaded, falls back to
        // the localized "auth.privacy" or "auth.terms" label, so the heading is never empty.
        val heading = title.ifBlank { tr(if (kind == LegalKind.Privacy) "auth.privacy" else "auth.terms") }
        Text(text = heading, color = DawnColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the card the height left under the heading, which gives the scrolling
        // text inside it a bounded height.
        LegalArticle(
            summary = summary,
            body = body,
            loading = loading,
            error = err,
            url = url,
            onRetry = { appModel.retryLegal(kind) },
            onOpenBrowser = { url?.let(openUrl) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Draws a rounded card whose content depends on the loading and error flags, and sends button
 * presses back through onRetry and onOpenBrowser.
 */
@Composable
fun LegalArticle(
    summary: String,
    body: String,
    loading: Boolean,
    error: Boolean,
    url: String?,
    onRetry: () -> Unit,
    onOpenBrowser: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(DawnColors.bgCard)
                .padding(20.dp),
    ) {
        // The branches are checked in order, so loading wins over error: when both are true only
        // the spinner shows. The text shows only when both flags are false.
        when {
            loading -> {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = DawnColors.accent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(tr("srv.loading"), color = DawnColors.muted, fontSize = 13.sp)
                }
            }
            error -> {
                Text(tr("legal.load_error"), color = DawnColors.danger, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Both sources are remembered before the conditional, so browserSource exists whether or
                    // not the browser button is shown.
                    val retrySource = rememberTvSource()
                    val browserSource = rememberTvSource()
                    // The retry button appears in every error state, even with no URL, so the user
                    // can always ask for the document again.
                    TextButton(
                        onClick = onRetry,
                        modifier = Modifier.tvControlFocus(retrySource, RoundedCornerShape(8.dp), true),
                        interactionSource = retrySource,
                    ) { Text("↻", color = DawnColors.accent) }
                    // With a null or blank url the error row holds only the retry button.
                    if (!url.isNullOrBlank()) {
                        TextButton(
                            onClick = onOpenBrowser,
                            modifier = Modifier.tvControlFocus(browserSource, RoundedCornerShape(8.dp), true),
                            interactionSource = browserSource,
                        ) { Text(tr("legal.open_browser"), color = DawnColors.accent) }
                    }
                }
            }
            else -> {
                // weight(1f) fills the card's remaining height and leaves room below for the
                // browser button, so long text scrolls inside this column while the button stays
                // in view.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // A blank summary skips both the text and its 12 dp spacer, so the body starts
                    // at the top of the card.
                    if (summary.isNotBlank()) {
                        Text(
                            summary,
                            color = DawnColors.accent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // If both summary and body are blank, the scroll area stays empty and only the
                    // browser button, if any, appears.
                    if (body.isNotBlank()) {
                        Text(body, color = DawnColors.text.copy(alpha = 0.9f), fontSize = 14.sp)
                    }
                }
                // The browser button sits outside the scrolling column, so it stays visible
                // however far the text is scrolled.
                if (!url.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    val openSource = rememberTvSource()
                    TextButton(
                        onClick = onOpenBrowser,
                        modifier =
                            Modifier.tvControlFocus(
                                openSource,
                                RoundedCornerShape(8.dp),
                                true,
                            ),
                        interactionSource = openSource,
                    ) { Text(tr("legal.open_browser"), color = DawnColors.accent) }
                }
            }
        }
    }
}
