package com.ellerel.app.split

/** Outcome of aggregating a raw prefix list under a tunnel-friendly cap. */
data class CidrAggregate(
    val cidrs: List<IpCidr>,
    val rawCount: Int,
    val mergedCount: Int,
    val capped: Boolean,
)
