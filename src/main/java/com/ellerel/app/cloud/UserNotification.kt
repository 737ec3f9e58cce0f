package com.ellerel.app.cloud

/** One inbox notice from `/api/notifications`; times are epoch seconds (0 = unknown). */
data class UserNotification(
    val id: Long,
    val createdAt: Long,
    val createdAtRfc3339: String,
    val type: String,
    val title: String,
    val body: String,
    val lang: String,
    val dir: String,
    val link: String,
    val read: Boolean,
    val expiresAt: Long,
    val expiresAtRfc3339: String?,
)
