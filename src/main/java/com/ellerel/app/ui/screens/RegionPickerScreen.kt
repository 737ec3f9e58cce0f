/*
 * Lists every code in SplitCountries.choiceCodes as a tappable card inside PromptScreen, each
 * labelled in the current app language. The card whose code matches the stored split country is
 * highlighted. A tap calls setSplitCountry on AppModel, and the highlight moves when the model
 * emits its new state.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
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
import com.ellerel.app.i18n.LocalAppLanguage
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.AppModel
import com.ellerel.app.split.SplitCountries
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.theme.DawnColors

/** Asks for the split region when none could be decided; a pick clears regionPickerRequired. */
@Composable
fun RegionPickerScreen(appModel: AppModel) {
    val state by appModel.state.collectAsState()
    // The language comes from the composition local, so the labels follow the language the UI is
    // currently rendered in.
    val lang = LocalAppLanguage.current
    PromptScreen(tr("region.pick.title"), tr("region.pick.body")) {
        for (code in SplitCountries.choiceCodes) {
            // The stored country goes through SplitCountries.normalize before the equality check,
            // so its raw stored form does not have to match the choice code exactly.
            val selected = SplitCountries.normalize(state.splitCountry) == code
            // Modifier order matters here. The first padding spaces the cards apart outside the
            // card shape. The last padding lies inside the tvActivate area, so the whole padded
            // card responds to taps and D-pad select. Tests find each card by the tag "region_"
            // plus its code.
            Text(
                SplitStatusLine.regionLabel(lang, code),
                color = DawnColors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .testTag("region_$code")
                    .clipCard(selected)
                    .tvActivate(shape = RoundedCornerShape(12.dp)) { appModel.setSplitCountry(code) }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
            )
        }
    }
}
