/*
 * Records the country and server that cached answers belong to, and converts that pair to and from
 * text split by '|'.
 */
package com.ellerel.app.dns

import java.util.Locale

/**
 * Country and server that cached answers belong to, encoded as `country|server`.
 */
data class OfflineScope(val country: String = "", val server: String = "") {
    fun encode() = "$country|$server"
    fun note(kind: Kind, raw: String): Pair<OfflineScope, Boolean> {
        val value = raw.trim().uppercase(Locale.ROOT)
        if (value.isEmpty() || value == "AUTO" || '|' in value) return this to false
        return when (kind) {
            // The flag is true only when a different non-empty value is replaced; e.g. country DE
            // with " fr " gives FR and true.
            Kind.COUNTRY -> copy(country = value) to (country.isNotEmpty() && country != value)
            Kind.SERVER -> copy(server = value) to (server.isNotEmpty() && server != value)
        }
    }

    enum class Kind { COUNTRY, SERVER }
    companion object {
        /**
         * Null or text without exactly one '|' gives the empty scope.
         */
        fun parse(text: String?) = text?.trim()?.split('|')?.takeIf { it.size == 2 }?.let { OfflineScope(it[0], it[1]) } ?: OfflineScope()
    }
}
