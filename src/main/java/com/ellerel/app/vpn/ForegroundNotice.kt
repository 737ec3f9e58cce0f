package com.ellerel.app.vpn

/**
 * Gate for updating the [ElleRelService] foreground notice.
 */
object ForegroundNotice {
    /** Content of the service notice: its text and the phase it was built from. */
    data class Frame(val text: String, val phase: String, val connected: Boolean)

    /** True when [next] differs from [previous]. */
    fun shouldUpdate(previous: Frame?, next: Frame): Boolean = previous != next
}
