package com.ellerel.app.cloud

/**
 * Centralized policy for the user-notifications endpoints.
 *
 *   - only 401 / unauthorized / session-expired is an auth event,
 *   - every other error is a silent failure,
 *   - 404 notification_not_found drops only the affected item.
 */
object NotificationEndpointPolicy {

    /** Unread badge value while the badge is hidden. Always zero. */
    const val HIDDEN_BADGE: Int = 0

    /**
     * Decide whether [httpCode]/[message]/[apiCode] is a session problem the user
     * must re-authenticate for.
     */
    fun isSessionExpired(httpCode: Int, message: String?, apiCode: String?): Boolean =
        NotificationErrors.isUnauthorized(httpCode, message, apiCode)

    /** Anything that is not a session expiry is handled silently. */
    fun isSilentFailure(httpCode: Int, message: String?, apiCode: String?): Boolean =
        !isSessionExpired(httpCode, message, apiCode)

    /** A 404 for an item id means drop that single item. */
    fun dropSingleItem(httpCode: Int, apiCode: String?): Boolean =
        NotificationErrors.isNotFound(httpCode, apiCode)

    /**
     * Delay before the next poll after a silent failure: the server
     * `poll_after_secs` clamped via [NotificationPoll.clampSecs], otherwise the
     * default interval.
     */
    fun delayAfterSilentFailure(currentPollAfterSecs: Int?): Int =
        NotificationPoll.waitSecs(PollReason.Periodic, currentPollAfterSecs)
}
