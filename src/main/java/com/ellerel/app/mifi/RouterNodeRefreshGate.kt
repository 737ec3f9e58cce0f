/*
 * Grants a node refresh only when local networking is online, the server is explicitly
 * unreachable, the caller is eligible and no refresh is active, and at most once per cooldown.
 */
package com.ellerel.app.mifi

/** Cooldown gate for node refresh attempts. */
class RouterNodeRefreshGate(
    private val cooldownMs: Long = 10 * 60_000,
) {
    private var lastAttempt: Long? = null

    @Synchronized
    fun acquire(
        localOnline: Boolean,
        serverReachable: Boolean?,
        eligible: Boolean,
        active: Boolean,
        nowMs: Long,
    ): Boolean {
        // A null serverReachable also refuses, and refused calls leave lastAttempt untouched.
        if (!localOnline || serverReachable != false || !eligible || active) return false
        val previous = lastAttempt
        if (previous != null && nowMs - previous < cooldownMs) return false
        // The cooldown counts from each grant: granted at 0, refused at 599999, granted again at
        // 600000.
        lastAttempt = nowMs
        return true
    }
}
