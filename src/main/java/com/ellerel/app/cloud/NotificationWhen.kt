/*
 * Holds the outcome of classify: an unknown time, just now, a whole count of minutes, hours or
 * days, or a date label.
 */
package com.ellerel.app.cloud

internal sealed class NotificationWhen {
    data object Unknown : NotificationWhen()
    data object JustNow : NotificationWhen()
    data class Minutes(val n: Long) : NotificationWhen()
    data class Hours(val n: Long) : NotificationWhen()
    data class Days(val n: Long) : NotificationWhen()
    data class Date(val label: String) : NotificationWhen()
}
