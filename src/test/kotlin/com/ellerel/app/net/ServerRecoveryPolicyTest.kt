/*
 * Checks ServerRecoveryPolicy.due on parsed statuses. The fifth argument is the time offline and
 * the last is the time waited, while the second and third booleans can veto a redial outright.
 */
package com.ellerel.app.net

import com.ellerel.app.core.SessionStatus
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J18: the watchdog redials a wanted, stalled session after 5 s, or 30 s after ten minutes offline. */
class ServerRecoveryPolicyTest {
    private val ended = SessionStatus.fromJson("""{"phase":"error","lifecycle":"session_ended"}""")

    @Test fun redialTimingFollowsOfflineTime() {
        assertFalse(ServerRecoveryPolicy.due(ended, true, false, false, 0L, 4_999L))
        assertTrue(ServerRecoveryPolicy.due(ended, true, false, false, 0L, 5_000L))
        // 600_001 ms is just past ten minutes offline, so the wait rises from 5_000 to 30_000, and
        // 29_999 is not yet due.
        assertFalse(ServerRecoveryPolicy.due(ended, true, false, false, 600_001L, 29_999L))
        assertTrue(ServerRecoveryPolicy.due(ended, true, false, false, 600_001L, 30_000L))
    }

    @Test fun noRedialWhenCoreRetriesOrSessionIsHeld() {
        val retrying = SessionStatus.fromJson("""{"phase":"error","lifecycle":"reconnect_wait","retry_in_ms":3000}""")
        // Long.MAX_VALUE shows that these cases refuse no matter how long the wait.
        assertFalse(ServerRecoveryPolicy.due(retrying, true, false, false, 0L, Long.MAX_VALUE))
        assertFalse(ServerRecoveryPolicy.due(ended, true, true, false, 0L, Long.MAX_VALUE))
        assertFalse(ServerRecoveryPolicy.due(ended, false, false, false, 0L, Long.MAX_VALUE))
    }
}
