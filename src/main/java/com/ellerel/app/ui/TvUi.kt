/*
 * Compose helpers that detect a TV device and adapt focus framing and activation for D-pad or
 * keyboard navigation. Every modifier here asks isTelevision first; on other devices it falls back
 * to a plain clickable or returns the modifier unchanged. tvFocusOutline does the common work: it
 * reads focus from an interaction source, draws an accent outline and can scale the focused
 * element up. tvActivate and tvCardFocus remember their own source and pass that same source to
 * both the outline and the clickable or focusable, so the ring follows the element's real focus.
 */
package com.ellerel.app.ui

import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.ellerel.app.tv.TvDevices
import com.ellerel.app.ui.theme.DawnColors

/** True when running on Android TV / Google TV (Leanback). */
@Composable
fun isTelevision(): Boolean {
    val context = LocalContext.current
    // Keeps only the type bits of uiMode, dropping the night-mode bits.
    val modeFromConfig = LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK
    val uiModeType = remember(context) {
        context.getSystemService(UiModeManager::class.java)?.currentModeType
    }
    val leanback = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
    // TvDevices.isTelevision is asked twice: once with the service mode and the leanback flag, and
    // once with the configuration mode and false. Either answer being true counts as TV.
    return TvDevices.isTelevision(uiModeType ?: modeFromConfig, leanback) ||
        TvDevices.isTelevision(modeFromConfig, false)
}

/**
 * Clear, readable D-pad / keyboard focus on TV.
 * When [minimal] is set, the focused element is also scaled up slightly.
 */
@Composable
fun Modifier.tvFocusOutline(
    interactionSource: InteractionSource,
    shape: Shape,
    minimal: Boolean = false,
): Modifier {
    val tv = isTelevision()
    // Focus is collected before the non-TV return, so the same composable calls run on every
    // device.
    val focused by interactionSource.collectIsFocusedAsState()
    // Only a focused, minimal element on TV scales: 1.06 makes a 100dp card draw at 106dp.
    // graphicsLayer scaling leaves layout and neighbours unmoved.
    val scale = if (tv && minimal && focused) 1.06f else 1f
    if (!tv) return this
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .drawWithContent {
            // Content is drawn first so the 3dp outline sits on top of it.
            drawContent()
            if (focused) {
                drawOutline(
                    outline = shape.createOutline(size, layoutDirection, this),
                    color = DawnColors.accent,
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }
}

/**
 * TV: card-style activate with clear focus framing.
 * Phone: normal clickable.
 */
@Composable
fun Modifier.tvActivate(
    enabled: Boolean = true,
    shape: Shape,
    minimalFocus: Boolean = false,
    onClick: () -> Unit,
): Modifier {
    val tv = isTelevision()
    val interactionSource = remember { MutableInteractionSource() }
    // Runs on phones too, to keep composable call order stable. Its result is used only on TV.
    val focusMod = tvFocusOutline(interactionSource, shape, minimalFocus)
    return if (tv) {
        focusMod.clickable(
            interactionSource = interactionSource,
            indication = LocalIndication.current,
            enabled = enabled,
            onClick = onClick,
        )
    } else {
        // Phones use clickable's own interaction source, so no ring is drawn.
        clickable(enabled = enabled, onClick = onClick)
    }
}

/** TV: focus ring driven by a caller-supplied interaction source. */
@Composable
fun Modifier.tvControlFocus(source: InteractionSource, shape: Shape, minimalFocus: Boolean = false): Modifier =
    tvFocusOutline(source, shape, minimalFocus)

/**
 * Remembers one source per call site, which a caller can share between tvControlFocus and its own
 * focusable or clickable.
 */
@Composable
fun rememberTvSource(): MutableInteractionSource = remember { MutableInteractionSource() }

@Composable
fun Modifier.tvCardFocus(shape: Shape): Modifier {
    val tv = isTelevision()
    val interactionSource = remember { MutableInteractionSource() }
    val focusMod = tvFocusOutline(interactionSource, shape, false)
    // Only TV makes the element focusable, so D-pad focus can land on it.
    return if (tv) focusMod.focusable(interactionSource = interactionSource) else this
}

/** IME Done runs [onDone], or clears focus when none is given; IME Next moves focus down. */
@Composable
fun imeActions(onDone: (() -> Unit)? = null): KeyboardActions {
    val focusManager = LocalFocusManager.current
    return KeyboardActions(
        onDone = {
            onDone?.invoke() ?: focusManager.clearFocus()
        },
        onNext = { focusManager.moveFocus(FocusDirection.Down) },
    )
}
