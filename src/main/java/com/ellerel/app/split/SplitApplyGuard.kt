package com.ellerel.app.split

/**
 * Decides what to do with split rules after an install, given the rules
 * epoch when the apply started and the epoch now: rules are applied only if
 * the epoch did not move, and cleared whenever split is off.
 */
object SplitApplyGuard {
    data class Decision(val applyRules: Boolean, val clearRules: Boolean)

    fun decide(switchNow: Boolean, epochAtStart: Long, epochNow: Long): Decision =
        if (epochNow != epochAtStart) Decision(false, clearRules = !switchNow)
        else Decision(switchNow, clearRules = !switchNow)
}
