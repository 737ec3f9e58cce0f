/*
 * Holds one country's cached split-DNS profile as plain data, with its rules, domain lists, decoy
 * and probe payloads, and fetch times.
 */
package com.ellerel.app.split

data class CachedSplitProfile(
    val country: String,
    val name: String,
    val defaultAction: String,
    val tunnelDns: String,
    val version: Int,
    val rules: List<SplitDnsRule>,
    val fetchedAt: Long,
    val sensitiveDomains: List<String> = emptyList(),
    val domesticCnamePatterns: List<String> = emptyList(),
    val neverDomesticRoots: List<String> = emptyList(),
    val foreignPriority: List<String> = emptyList(),
    val foreignPriorityExceptions: List<String> = emptyList(),
    val ipRangesVersion: Long = 0L,
    val decoyJson: String? = null,
    val cacheSchema: Int = 0,
    val decoyOnly: Boolean = false,
    val decoyFetchedAt: Long = 0L,
    val probeTargetsJson: String = "[]"
)
