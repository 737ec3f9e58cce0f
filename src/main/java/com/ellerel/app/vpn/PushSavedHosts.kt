/*
 * Wraps NodeCandidates as a function handing a host collection to rememberHosts.
 */
package com.ellerel.app.vpn

import com.ellerel.app.core.NodeCandidates

internal class PushSavedHosts(private val receiver: NodeCandidates) : (Collection<String>) -> Unit {
    override fun invoke(hosts: Collection<String>): Unit = receiver.rememberHosts(hosts)
}
