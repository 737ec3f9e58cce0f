/*
 * Keeps the notification inbox state in one flow, where each change swaps in a whole new copy of
 * the state. `setForeground`, `onLoggedIn` and `onLanguageChanged` restart one unread-count poll
 * loop, and only while the app is in the foreground. `refresh` pulls rows newer than the newest
 * one held, `loadMore` pulls older rows through `nextBeforeId`, and `markRead` and `markAllRead`
 * change the local rows. Every request goes through `call`, which turns failures into a `Result`,
 * so a failed request only clears the busy flags.
 */
package com.ellerel.app.model

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.cloud.NotificationEndpointPolicy
import com.ellerel.app.cloud.NotificationLang
import com.ellerel.app.cloud.NotificationMerge
import com.ellerel.app.cloud.NotificationPoll
import com.ellerel.app.cloud.PollReason
import com.ellerel.app.i18n.AppLanguage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Notification inbox and unread badge. The unread count is polled while the app is in the
 * foreground and [enabled] holds, at the server's pace ([NotificationPoll]); a session expiry
 * runs [relogin] once and retries ([NotificationEndpointPolicy]); pages merge by id
 * ([NotificationMerge]).
 */
class NotificationCenter(
    private val api: CloudApi,
    private val scope: CoroutineScope,
    private val enabled: () -> Boolean,
    private val language: () -> AppLanguage,
    private val relogin: suspend () -> Boolean,
) {
    private val _state = MutableStateFlow(NotificationUiState())
    val state: StateFlow<NotificationUiState> = _state.asStateFlow()

    /**
     * This is written by `setForeground` and read inside `startPolling`, which can run from
     * different callers.
     */
    @Volatile
    private var foreground = false
    /**
     * Each start cancels the job held here, so at most one poll loop is kept per instance.
     */
    private var pollJob: Job? = null

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
        // Going to the background cancels the loop, and coming back restarts it with the
        // foreground wait.
        if (foreground) startPolling(PollReason.Foreground) else pollJob?.cancel()
    }

    fun onLoggedIn() {
        startPolling(PollReason.Start)
    }

    fun onLoggedOut() {
        pollJob?.cancel()
        // Resetting to defaults also drops the items, the unread count and the open-inbox flag.
        _state.value = NotificationUiState()
    }

    /** Rows of the old language are dropped; the count and an open inbox are fetched again. */
    fun onLanguageChanged() {
        // With `nextBeforeId` null, `loadMore` does nothing until a refresh loads the first page
        // again. That refresh takes the first-page path because the item list is now empty.
        _state.update { it.copy(items = emptyList(), hasMore = false, nextBeforeId = null) }
        startPolling(PollReason.Language)
        if (_state.value.inboxOpen) refresh()
    }

    fun openInbox() {
        _state.update { it.copy(inboxOpen = true) }
        refresh()
    }

    fun closeInbox() {
        _state.update { it.copy(inboxOpen = false) }
    }

    /** First page when the inbox is empty, else only what is newer than the newest row. */
    fun refresh() {
        if (!enabled()) return
        // A null cursor means the list is empty and the first page is fetched. Otherwise the
        // cursor's first value is sent as `since` and its second as `sinceId`.
        val cursor = NotificationMerge.newestCursor(_state.value.items)
        // `loading` drives the full spinner for an empty list, and `refreshing` drives the update
        // of rows already on screen.
        _state.update { it.copy(loading = cursor == null, refreshing = cursor != null) }
        scope.launch {
            val page = call {
                api.notifications(lang(), since = cursor?.first, sinceId = cursor?.second)
            }.getOrNull()
            _state.update { st ->
                if (page == null) {
                    st.copy(loading = false, refreshing = false)
                } else {
                    st.copy(
                        items = NotificationMerge.mergeNewer(st.items, page.notifications),
                        unreadCount = page.unreadCount,
                        pollAfterSecs = page.pollAfterSecs,
                        hasMore = if (cursor == null) page.hasMore else st.hasMore,
                        nextBeforeId = if (cursor == null) page.nextBeforeId else st.nextBeforeId,
                        loading = false,
                        refreshing = false,
                    )
                }
            }
        }
    }

    fun loadMore() {
        val st = _state.value
        val before = st.nextBeforeId ?: return
        // The fetch is skipped when a page is already loading, when no more pages exist, or when
        // notifications are disabled. `loadingMore` is set before launching, so a second tap
        // returns here.
        if (st.loadingMore || !st.hasMore || !enabled()) return
        _state.update { it.copy(loadingMore = true) }
        scope.launch {
            val page = call { api.notifications(lang(), beforeId = before) }.getOrNull()
            _state.update { cur ->
                if (page == null) {
                    cur.copy(loadingMore = false)
                } else {
                    cur.copy(
                        items = NotificationMerge.mergeNewer(cur.items, page.notifications),
                        hasMore = page.hasMore,
                        nextBeforeId = page.nextBeforeId,
                        loadingMore = false,
                    )
                }
            }
        }
    }

    /** Marks the row read at once; a 404 from the portal drops the row. */
    fun markRead(id: Long) {
        val item = _state.value.items.firstOrNull { it.id == id } ?: return
        // An unknown id or an already-read row returns early, so the unread count is never
        // decremented twice for one row.
        if (item.read) return
        _state.update { st ->
            st.copy(
                items = st.items.map { if (it.id == id) it.copy(read = true) else it },
                unreadCount = (st.unreadCount - 1).coerceAtLeast(0),
            )
        }
        scope.launch {
            // On any other failure the row stays marked read on this device, and only the error
            // policy's drop case removes it.
            call { api.markNotificationRead(id) }.onFailure { e ->
                if (e is CloudException && NotificationEndpointPolicy.dropSingleItem(e.httpCode, e.code)) {
                    _state.update { st -> st.copy(items = st.items.filterNot { it.id == id }) }
                }
            }
        }
    }

    fun markAllRead() {
        if (_state.value.markingAll || !enabled()) return
        _state.update { it.copy(markingAll = true) }
        scope.launch {
            val done = call { api.markAllNotificationsRead() }.getOrNull()
            _state.update { st ->
                if (done == null) {
                    st.copy(markingAll = false)
                } else {
                    st.copy(
                        items = st.items.map { it.copy(read = true) },
                        unreadCount = done.unreadCount,
                        markingAll = false,
                    )
                }
            }
        }
    }

    private fun startPolling(reason: PollReason) {
        pollJob?.cancel()
        // The previous job is cancelled even in the background, so going to the background always
        // leaves no loop running.
        if (!foreground) return
        pollJob = scope.launch {
            // The first wait depends on the reason for starting, and later waits use `Periodic`.
            // Each wait reads the latest `pollAfterSecs` sent by the server.
            var waitSecs = NotificationPoll.waitSecs(reason, _state.value.pollAfterSecs)
            while (true) {
                // The wait is in seconds, so 30 becomes a delay of 30000 ms.
                delay(waitSecs * 1000L)
                // Polling stops without a session; the next login starts it again.
                if (!enabled()) return@launch
                // A failed poll leaves the count and the pace unchanged, so the next wait reuses
                // the old `pollAfterSecs`.
                call { api.notificationsUnreadCount() }.onSuccess { r ->
                    _state.update { it.copy(unreadCount = r.unreadCount, pollAfterSecs = r.pollAfterSecs) }
                }
                waitSecs = NotificationPoll.waitSecs(PollReason.Periodic, _state.value.pollAfterSecs)
            }
        }
    }

    private fun lang(): String = NotificationLang.forApi(language())

    /** A session expiry gets one [relogin] and one retry; every other failure is silent. */
    private suspend fun <T> call(block: suspend () -> T): Result<T> {
        var relogged = false
        while (true) {
            try {
                return Result.success(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val expired = e is CloudException &&
                    NotificationEndpointPolicy.isSessionExpired(e.httpCode, e.message, e.code)
                // A second expiry after a relogin, or a relogin that returns false, gives back the
                // failure from this attempt.
                if (expired && !relogged) {
                    relogged = true
                    if (relogin()) continue
                }
                return Result.failure(e)
            }
        }
    }
}
