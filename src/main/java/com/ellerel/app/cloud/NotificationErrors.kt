/*
 * Classifies notification failures from HTTP status, API code or message.
 */
package com.ellerel.app.cloud

/**
 * Error classification for the notification endpoints.
 */
object NotificationErrors {

    /**
     * Any one signal suffices; a null apiCode never matches, and the message must match exactly.
     */
    fun isUnauthorized(httpCode: Int, message: String?, apiCode: String?): Boolean =
        httpCode == 401 ||
            apiCode.equals("unauthorized", ignoreCase = true) ||
            message == "err.session_expired"

    fun isNotFound(httpCode: Int, apiCode: String?): Boolean =
        httpCode == 404 || apiCode.equals("notification_not_found", ignoreCase = true)
}
