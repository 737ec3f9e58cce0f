/*
 * Bundles one country's download outcome: optional profile, IP aggregate, message and status.
 */
package com.ellerel.app.split

data class SplitDownloadResult(
    val country: String,
    val profile: CachedSplitProfile?,
    val ip: CidrAggregate?,
    val message: String,
    val status: SplitStatusParts = SplitStatusParts(country = country),
)
