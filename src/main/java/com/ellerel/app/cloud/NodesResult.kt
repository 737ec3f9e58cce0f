/*
 * Carries a node list plus message, reason and error strings, all defaulting empty.
 */
package com.ellerel.app.cloud

data class NodesResult(
    val nodes: List<CloudNode>,
    val message: String = "",
    val reason: String = "",
    val error: String = ""
)
