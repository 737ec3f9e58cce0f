/*
 * Drives the AuthHold singleton with statuses from SessionStatus.fromJson. It checks how the hold
 * gates ReconnectPolicy and overlays what is shown.
 */
package com.ellerel.app.core

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J17: a terminal auth failure holds automatic reconnects and shows why; a user connect lifts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthHoldTest {
    /**
     * The terminal case has end_code auth_fatal with reason expired.
     */
    private val fatal = SessionStatus.fromJson("""{"phase":"error","end_code":"auth_fatal","auth_fatal_reason":"expired"}""")

    /**
     * AuthHold keeps its state across tests, so it is reset after each one.
     */
    @After fun reset() = AuthHold.resetForTest()

    @Test fun terminalStatusHoldsUntilUserConnects() {
        assertTrue(AuthHold.armIfTerminal(fatal))
        assertTrue(AuthHold.blocksAutomatic())
        // While armed, automatic reconnect is refused for this error phase and end code.
        assertFalse(ReconnectPolicy.allowAutomaticReconnect(false, fatal.phase, fatal.endCode))
        // The overlay swaps an idle status for the held error and its message key.
        val shown = AuthHold.overlay(SessionStatus.fromJson("""{"phase":"idle"}"""))
        assertEquals("error", shown.phase)
        assertEquals("auth.expired", shown.message)
        AuthHold.clearForUserConnect()
        assertFalse(AuthHold.blocksAutomatic())
        // The needs_upgrade reason maps to its own message key, whether or not a hold is armed.
        val upgrade = SessionStatus.fromJson("""{"phase":"error","end_code":"auth_fatal","auth_fatal_reason":"needs_upgrade"}""")
        assertEquals("auth.fail_version_low", upgrade.message)
    }

    @Test fun staleTerminalStatusIsIgnoredWhileUserConnectIsPending() {
        // Right after a user connect, a terminal status counts as stale and does not arm the hold.
        // A "connecting" phase must be seen first.
        AuthHold.clearForUserConnect()
        assertFalse(AuthHold.armIfTerminal(fatal))
        AuthHold.armIfTerminal(SessionStatus.fromJson("""{"phase":"connecting"}"""))
        assertTrue(AuthHold.armIfTerminal(fatal))
    }

    @Test fun clockSkewIsShownButNeverHeld() {
        val skew = SessionStatus.fromJson("""{"phase":"error","end_code":"clock_skew"}""")
        // clock_skew does not arm the hold, although showClockSkew still surfaces it.
        assertFalse(AuthHold.armIfTerminal(skew))
        assertTrue(ReconnectPolicy.showClockSkew("", "", "key:auth.clock_skew|120"))
        // A key that only shares the auth.clock_skew prefix does not match.
        assertFalse(ReconnectPolicy.showClockSkew("", "", "auth.clock_skewed"))
    }
}
