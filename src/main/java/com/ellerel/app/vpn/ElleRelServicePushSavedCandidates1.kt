package com.ellerel.app.vpn

import com.ellerel.app.core.NativeCore

/**
 * Function object that forwards the string to setAutoSwitch and returns its result.
 */
internal class ElleRelServicePushSavedCandidates1(private val receiver: NativeCore) : (String) -> Int {
    override fun invoke(p1: String): Int = receiver.setAutoSwitch(p1)
}
