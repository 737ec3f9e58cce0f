/*
 * Bundles one country's split status: profile presence, DNS count, IP range count, cap flag and
 * errors.
 */
package com.ellerel.app.split

data class SplitStatusParts(
    val country: String,
    val hasProfile: Boolean = false,
    val dnsCount: Int = 0,
    val profileErr: String? = null,
    val ipCount: Int? = null,
    val ipCapped: Boolean = false,
    val ipErr: String? = null,
    val noIpTable: Boolean = false,
)
