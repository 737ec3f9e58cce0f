/*
 * Footer list item that reads the loading flag and next cursor from the notification state and
 * hands them, with a load-more callback, to LoadMoreFooter.
 */
package com.ellerel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ellerel.app.model.NotificationCenter
import com.ellerel.app.model.NotificationUiState

internal class LoadMoreItem(
    private val center: NotificationCenter,
    private val state: State<NotificationUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val loadingMore = state.value.loadingMore
        val nextBeforeId = state.value.nextBeforeId
        // Remembered per center, so the lambda keeps its identity across recompositions until the
        // center changes.
        val loadMore = remember(center) { { center.loadMore() } }
        LoadMoreFooter(loadingMore, nextBeforeId, loadMore)
    }
}
