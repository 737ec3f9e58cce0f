package com.ellerel.app.split

/**
 * IP-range table fetching is disabled in this build; all IP-table gates stay false.
 */
object SplitIpRanges {

    /** Whether the IP-range endpoint is live. */
    const val ENDPOINT_LIVE: Boolean = false

    /**
     * This is always false, whatever ipRangesVersion is, so this gate never allows an IP-table
     * fetch.
     */
    fun shouldFetch(ipRangesVersion: Long): Boolean = false
}
