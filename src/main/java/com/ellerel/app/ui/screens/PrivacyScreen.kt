/*
 * Shows the first-run consent screen from AppModel's state flow: a language list, the fetched
 * privacy article, a link to the terms, an agree toggle and a Continue button. Every control
 * writes back through AppModel (setLanguageOverride, retryLegal, openLegal, setPrivacyAgreed,
 * acceptPrivacy), and the screen redraws from the next emitted state. Apart from the remembered
 * link opener, it holds no state of its own. As a result, a tick must pass through the model and
 * return as state.privacyAgreed before Continue becomes enabled.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.cloud.LegalKind
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.ui.rememberExternalLinkOpener
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.theme.DawnColors

/**
 * First run: pick a language, read the privacy policy and agree before anything else loads.
 * Continue stays disabled until the box is ticked.
 */
@Composable
fun PrivacyScreen(appModel: AppModel) {
    // Each new AppState recomposes the screen, and every read below comes from this single
    // snapshot.
    val state by appModel.state.collectAsState()
    // This opener is used only for the browser fallback of the privacy article.
    val openUrl = rememberExternalLinkOpener()
    Column(
        Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .padding(16.dp),
    ) {
        Text(tr("privacy.welcome"), color = DawnColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Changing the language here reloads the document in that language.
        (listOf(AppLanguage.FOLLOW_SYSTEM) + AppLanguage.all.map { it.code }).forEach { code ->
            LanguageRow(
                label = AppLanguage.parse(code)?.pickerLabel ?: tr("lang.follow"),
                selected = state.languageOverride == code,
                onClick = { appModel.setLanguageOverride(code) },
            )
        }
        Spacer(Modifier.height(8.dp))
        // The article's summary, body, loading flag, error and URL are passed by position.
        // weight(1f) gives the article whatever height the fixed rows leave, so the terms link,
        // the agree box and Continue keep their space in this non-scrolling column. The browser
        // fallback does nothing while privacyUrl is null.
        LegalArticle(
            state.privacySummary, state.privacyBody, state.privacyLoading, state.privacyError, state.privacyUrl,
            onRetry = { appModel.retryLegal(LegalKind.Privacy) },
            onOpenBrowser = { state.privacyUrl?.let(openUrl) },
            modifier = Modifier.weight(1f),
        )
        // The terms link goes through AppModel.openLegal rather than the external opener used for
        // the privacy URL.
        Text(
            tr("auth.terms"),
            color = DawnColors.accent,
            fontSize = 14.sp,
            modifier = Modifier
                .testTag("privacy_terms")
                .tvActivate(shape = RoundedCornerShape(8.dp)) { appModel.openLegal(LegalKind.Terms) }
                .padding(vertical = 8.dp),
        )
        // The test tag sits on a wrapping Box because ToggleRow accepts no modifier.
        Box(Modifier.testTag("privacy_agree")) {
            ToggleRow(tr("privacy.agree_check"), state.privacyAgreed, onChange = { appModel.setPrivacyAgreed(it) })
        }
        Spacer(Modifier.height(8.dp))
        // The screen does not navigate by itself; whatever follows acceptPrivacy is decided by
        // AppModel.
        DawnButton(
            onClick = { appModel.acceptPrivacy() },
            text = tr("privacy.continue"),
            modifier = Modifier.fillMaxWidth().testTag("privacy_continue"),
            enabled = state.privacyAgreed,
        )
    }
}
