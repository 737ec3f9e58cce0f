/*
 * Draws the notification inbox from `NotificationCenter.state`. The header buttons call the
 * center's methods, and the body shows a spinner, an empty message, or a lazy list of rows
 * followed by a footer item. Rows and times use the helpers below, and `whenLabel` turns a
 * creation time in seconds into a relative label.
 */
package com.ellerel.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellerel.app.cloud.NotificationTimeFormat
import com.ellerel.app.cloud.NotificationWhen
import com.ellerel.app.cloud.UserNotification
import com.ellerel.app.i18n.tr
import com.ellerel.app.model.NotificationCenter
import com.ellerel.app.ui.rememberExternalLinkOpener
import com.ellerel.app.ui.rememberTvSource
import com.ellerel.app.ui.tvActivate
import com.ellerel.app.ui.tvControlFocus
import com.ellerel.app.ui.theme.DawnColors

/** The inbox, drawn over the tabs while it is open. Back closes it. */
@Composable
fun NotificationsScreen(center: NotificationCenter, onClose: () -> Unit) {
    // The state is kept as a `State` object rather than delegated, so it can be handed to the
    // footer item, which reads it when drawn.
    val holder = center.state.collectAsState()
    val st = holder.value
    val openUrl = rememberExternalLinkOpener()
    // Back only calls `onClose`; closing the inbox in the center is left to that callback.
    BackHandler(onBack = onClose)
    Column(
        Modifier
            .fillMaxSize()
            .background(DawnColors.bg)
            .padding(16.dp)
            .testTag("notif_inbox"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("notif.title"),
                color = DawnColors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Mark-all is enabled only when something is unread and no mark-all is running,
            // matching the guard in `markAllRead`.
            HeaderButton(tr("notif.mark_all"), st.unreadCount > 0 && !st.markingAll, "notif_mark_all") { center.markAllRead() }
            // Refresh is disabled only during an update of existing rows. `refreshing` is not set
            // while the first page loads, so the button stays enabled then.
            HeaderButton(tr("srv.refresh"), !st.refreshing, "notif_refresh") { center.refresh() }
            HeaderButton(tr("common.back"), true, "notif_close", onClose)
        }
        Spacer(Modifier.height(8.dp))
        when {
            // The spinner shows only for an empty list; during an update of existing rows, the
            // rows stay visible.
            st.items.isEmpty() && (st.loading || st.refreshing) -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), color = DawnColors.accent, strokeWidth = 2.dp)
            }
            // This is also what remains after a failed first fetch, because a failure only clears
            // the loading flags.
            st.items.isEmpty() -> Text(tr("notif.empty"), color = DawnColors.muted, fontSize = 13.sp)
            else -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val rows: List<Any?> = st.items
                items(
                    count = rows.size,
                    key = ItemKeyLookup({ (it as UserNotification).id }, rows),
                    contentType = ItemContentTypeLookup(ItemsDefaultContentType, rows),
                ) { index -> with(NotificationItemContent(rows, center, openUrl)) { Content(index) } }
                // The footer is a single trailing item after all the rows.
                item { with(LoadMoreItem(center, holder)) { Content() } }
            }
        }
    }
}

@Composable
private fun HeaderButton(label: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    val source = rememberTvSource()
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.testTag(tag).tvControlFocus(source, RoundedCornerShape(8.dp), true),
        interactionSource = source,
    ) { Text(label, color = if (enabled) DawnColors.accent else DawnColors.muted, fontSize = 13.sp) }
}

/** One message, laid out in its own direction; unread ones carry a dot, warnings a warn border. */
@Composable
fun NotificationRow(n: UserNotification, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Only the exact value `rtl` flips the row; any other value, including an empty string, lays
    // it out left to right.
    val dir = if (n.dir == "rtl") LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("notif_row_${n.id}")
                .background(DawnColors.bgCard, shape)
                .border(1.dp, if (n.type == "warning") DawnColors.warn else DawnColors.separator, shape)
                .tvActivate(shape = shape, onClick = onClick)
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .padding(top = 6.dp)
                    .size(8.dp)
                    .background(if (n.read) DawnColors.bgCard else DawnColors.accent, CircleShape),
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    n.title,
                    color = DawnColors.text,
                    fontSize = 15.sp,
                    fontWeight = if (n.read) FontWeight.Normal else FontWeight.SemiBold,
                )
                if (n.body.isNotBlank()) Text(n.body, color = DawnColors.text.copy(alpha = 0.85f), fontSize = 13.sp)
                val time = whenLabel(n.createdAt)
                // An `Unknown` time yields an empty label, so no time line is drawn.
                if (time.isNotBlank()) Text(time, color = DawnColors.muted, fontSize = 11.sp)
            }
        }
    }
}

/** Footer under the list: a spinner while the next page loads, a button while there is one. */
@Composable
fun LoadMoreFooter(loadingMore: Boolean, nextBeforeId: Long?, loadMore: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        // A loading page takes precedence over the button. With no cursor and nothing loading, the
        // box stays empty.
        when {
            loadingMore -> CircularProgressIndicator(Modifier.size(22.dp), color = DawnColors.accent, strokeWidth = 2.dp)
            nextBeforeId != null -> HeaderButton(tr("notif.load_more"), true, "notif_load_more", loadMore)
        }
    }
}

@Composable
private fun whenLabel(createdAtSec: Long): String =
    when (val w = NotificationTimeFormat.classify(createdAtSec, System.currentTimeMillis() / 1000L)) {
        NotificationWhen.Unknown -> ""
        NotificationWhen.JustNow -> tr("notif.just_now")
        is NotificationWhen.Minutes -> tr("notif.minutes").format(w.n)
        is NotificationWhen.Hours -> tr("notif.hours").format(w.n)
        is NotificationWhen.Days -> tr("notif.days").format(w.n)
        is NotificationWhen.Date -> w.label
    }
