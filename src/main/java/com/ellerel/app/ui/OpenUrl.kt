package com.ellerel.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ellerel.app.i18n.tr
import com.ellerel.app.tv.ExternalLinks
import com.ellerel.app.tv.LinkOpenDecision
import com.ellerel.app.tv.QrCodes
import com.ellerel.app.ui.theme.DawnColors

/**
 * Opens [url] in the system browser via [Intent.ACTION_VIEW]. Blank URLs are ignored.
 *
 * [ExternalLinks] decides whether to launch the intent, ignore the link or show a QR.
 * When a QR is wanted, or launching fails because no activity handles the intent,
 * [onUnavailable] is told the URL so the caller can show a scannable QR of it.
 */
fun openHttpsUrl(context: Context, url: String, onUnavailable: (String) -> Unit = {}) {
    val trimmed = url.trim()
    // A blank URL returns before any decision, so onUnavailable is never called for it.
    if (trimmed.isEmpty()) return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)).apply {
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context without this flag throws.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Any exception from the resolve query counts as "no browser", so ExternalLinks still gets a
    // decision input instead of the call failing.
    val hasBrowser = runCatching { httpsViewHandled(context, intent) }.getOrDefault(false)
    when (val decision = ExternalLinks.decide(trimmed, hasBrowser)) {
        LinkOpenDecision.Ignore -> Unit
        is LinkOpenDecision.Launch -> try {
            context.startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            // No handler: let the caller show a QR instead.
            onUnavailable(decision.url)
        }
        // The link can't be opened here: let the caller show a QR.
        is LinkOpenDecision.ShowQr -> onUnavailable(decision.url)
    }
}

/**
 * Returns a function that opens a URL via [openHttpsUrl]. When the URL can't be opened
 * on this device, a [LinkQrDialog] with a scannable QR code of it is shown instead.
 */
@Composable
fun rememberExternalLinkOpener(): (String) -> Unit {
    val ctx = LocalContext.current
    var qrUrl by remember { mutableStateOf<String?>(null) }
    // The dialog stays up while qrUrl is non-null. Dismissing clears it, and a later failed link
    // replaces the URL shown.
    qrUrl?.let { url -> LinkQrDialog(url = url, onDismiss = { qrUrl = null }) }
    // Keyed on the context so callers get the same lambda across recompositions. It only sets
    // qrUrl, and the dialog appears on the next recomposition.
    return remember(ctx) { { url: String -> openHttpsUrl(ctx, url, onUnavailable = { qrUrl = it }) } }
}

/**
 * Shown when an external link cannot be opened on-device: a dismissible dialog with the
 * URL plus a scannable QR of it, so a phone or PC can reach the page.
 */
@Composable
fun LinkQrDialog(url: String, onDismiss: () -> Unit) {
    val closeFocus = remember { FocusRequester() }
    val closeSource = rememberTvSource()
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = DawnColors.bgCard,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    tr("tv.link_title"),
                    color = DawnColors.text,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("tv.link_body"),
                    color = DawnColors.muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                QrImage(url, Modifier.size(220.dp))
                Spacer(Modifier.height(12.dp))
                SelectionContainer {
                    Text(url, color = DawnColors.text, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .focusRequester(closeFocus)
                        .tvControlFocus(closeSource, RoundedCornerShape(12.dp), true)
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DawnColors.accent),
                    interactionSource = closeSource,
                    content = closeButtonContent,
                )
            }
        }
        // Keyed on url, so focus moves to the close button once per shown link. requestFocus can
        // throw if the requester is not yet attached, which is swallowed here.
        LaunchedEffect(url) { runCatching { closeFocus.requestFocus() } }
    }
}

/** Close-button label content. */
private val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = tr("tv.link_close"), fontWeight = FontWeight.SemiBold)
}

/** Renders [content] as a plain black-on-white QR code bitmap. */
@Composable
private fun QrImage(content: String, modifier: Modifier) {
    // Rebuilt only when content changes, not on every recomposition.
    val image = remember(content) { qrImageBitmap(content) }
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = content,
            modifier = modifier
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(8.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

private fun httpsViewHandled(context: Context, intent: Intent): Boolean {
    val pm = context.packageManager
    // API 33 added the ResolveInfoFlags overload; older releases only have the int-flag form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0)) != null
    } else {
        @Suppress("DEPRECATION")
        pm.resolveActivity(intent, 0) != null
    }
}

/**
 * Rasterises [QrCodes.modules] at [scale] px/module on a white canvas; returns null when
 * there are no modules or the matrix is not square.
 */
private fun qrImageBitmap(content: String, scale: Int = 8): ImageBitmap? {
    val modules = QrCodes.modules(content) ?: return null
    val size = modules.size
    // An empty or non-square matrix yields null, and QrImage then draws nothing while the dialog
    // still shows the URL text.
    if (size == 0 || modules.any { it.size != size }) return null
    // For example, a 25×25 module matrix at scale 8 gives a 200×200 px bitmap.
    val px = size * scale
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = AndroidColor.WHITE
    // Fill white first, so unset modules stay light and only set modules are painted black.
    canvas.drawRect(0f, 0f, px.toFloat(), px.toFloat(), paint)
    paint.color = AndroidColor.BLACK
    for (y in 0 until size) {
        val row = modules[y]
        for (x in 0 until size) {
            if (row[x]) {
                canvas.drawRect(
                    (x * scale).toFloat(), (y * scale).toFloat(),
                    ((x + 1) * scale).toFloat(), ((y + 1) * scale).toFloat(),
                    paint,
                )
            }
        }
    }
    return bmp.asImageBitmap()
}
