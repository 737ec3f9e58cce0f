/*
 * Converts a notification's creation time, in epoch seconds, into a relative age bucket or a fixed
 * UTC calendar-date label.
 */
package com.ellerel.app.cloud

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object NotificationTimeFormat {
    fun classify(createdAtSec: Long, nowSec: Long): NotificationWhen {
        if (createdAtSec <= 0L) return NotificationWhen.Unknown
        val diff = nowSec - createdAtSec
        if (diff < 0L) return NotificationWhen.Date(dateLabel(createdAtSec))
        if (diff < 60L) return NotificationWhen.JustNow
        // Buckets truncate, so a 150-second gap gives Minutes(2); a creation time in the future
        // falls back to a date label.
        if (diff < 3600L) return NotificationWhen.Minutes((diff / 60L).coerceAtLeast(1L))
        if (diff < 86_400L) return NotificationWhen.Hours((diff / 3600L).coerceAtLeast(1L))
        if (diff < 7 * 86_400L) return NotificationWhen.Days((diff / 86_400L).coerceAtLeast(1L))
        return NotificationWhen.Date(dateLabel(createdAtSec))
    }

    fun dateLabel(createdAtSec: Long): String {
        // A new formatter is built each call, and the time is formatted in UTC, so labels ignore
        // the device time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(createdAtSec * 1000L))
    }
}
