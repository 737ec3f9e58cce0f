package com.ellerel.app.vpn

import com.ellerel.app.core.NodeCandidates

/**
 * Function object that passes the host collection straight to rememberHosts.
 */
internal class ElleRelServicePushSavedCandidates3(private val receiver: NodeCandidates) : (Collection<String>) -> Unit {
    override fun invoke(p1: Collection<String>): Unit = receiver.rememberHosts(p1)
}
