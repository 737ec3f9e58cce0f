/*
 * Wraps NativeCore as a function passing node-candidate JSON to setNodeCandidates, returning its
 * result.
 */
package com.ellerel.app.vpn

import com.ellerel.app.core.NativeCore

internal class PushSavedNodeCandidates(private val receiver: NativeCore) : (String) -> Int {
    override fun invoke(json: String): Int = receiver.setNodeCandidates(json)
}
