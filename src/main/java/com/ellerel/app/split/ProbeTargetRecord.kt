/*
 * Pairs a probe version number with its raw probe-targets JSON string.
 */
package com.ellerel.app.split

data class ProbeTargetRecord(val version: Int, val probeTargetsJson: String)
