/*
 * Builds request paths for the public split endpoints, with each country trimmed, upper-cased and
 * URL-encoded before it enters the query.
 */
package com.ellerel.app.split

import java.net.URLEncoder

/**
 * Paths of the public `/api/public/split-*` endpoints.
 */
object SplitEndpoints {
    fun profile(country: String, version: Int): String {
        val cc = enc(country)
        return buildString {
            append("/api/public/split-profile?country=").append(cc)
            // A version of 0 or less is omitted, so ("de", 0) gives
            // "/api/public/split-profile?country=DE".
            if (version > 0) append("&version=").append(version)
        }
    }

    fun ip(country: String, sha256: String?): String {
        val cc = enc(country)
        // A null or blank SHA sends no version parameter.
        val q = sha256?.trim().orEmpty()
        return buildString {
            append("/api/public/split-ip?country=").append(cc)
            if (q.isNotEmpty()) append("&version=").append(enc(q))
        }
    }

    fun ipRanges(country: String, version: Long): String {
        val cc = enc(country)
        return buildString {
            append("/api/public/split-ip-ranges?country=").append(cc)
            if (version > 0) append("&version=").append(version)
        }
    }

    /**
     * The SHA also passes through here, so it is upper-cased in the query.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s.trim().uppercase(), "UTF-8")
}
