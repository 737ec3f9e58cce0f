package com.ellerel.app.cloud

import java.net.InetAddress

/** Resolves a portal node host with the system resolver (router mode keeps these routed on the uplink). */
object RouterPortalDns {
    /** Throws [java.net.UnknownHostException] when the host does not resolve. */
    fun lookup(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList()
}
