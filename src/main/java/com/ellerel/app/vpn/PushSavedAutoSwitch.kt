/*
 * Wraps NativeCore as a function passing auto-switch JSON to setAutoSwitch, returning its result.
 */
package com.ellerel.app.vpn

import com.ellerel.app.core.NativeCore

internal class PushSavedAutoSwitch(private val receiver: NativeCore) : (String) -> Int {
    override fun invoke(json: String): Int = receiver.setAutoSwitch(json)
}
