/*
 * Holds the built-in server presets and lookups over them. ALL lists the presets to choose from,
 * and byId resolves an id to one of them, falling back to PRIMARY. The default helpers read
 * PRIMARY's fields, and knownPin maps a host string to its stored pin.
 */
package com.ellerel.app.data

/**
 * Built-in server presets. The default selection is Singapore.
 */
object DefaultServers {

    const val REMOTE_SG = "203.0.113.1"
    const val REMOTE_KR = "203.0.113.2"
    const val REMOTE_FRA = "203.0.113.3"
    const val DEFAULT_PORT = 443
    const val DEFAULT_SNI = "edge.example"

    /**
     * PRIMARY / DEFAULT preset — Singapore.
     */
    const val PIN_SG = "FVAwpvGBNlGFdOFYwF2hEYoMv3IEutkbKGCEm0SO9hQ="

    // Same pin as the Singapore server.
    const val PIN_KR = "FVAwpvGBNlGFdOFYwF2hEYoMv3IEutkbKGCEm0SO9hQ="
    const val PIN_FRA = "2Y46DBH+8LPDGWybednE2W2drRbMgQiZBG6CiFfF1QI="

    /**
     * Presets that omit port or sni get DEFAULT_PORT (443) and DEFAULT_SNI.
     */
    data class Preset(
        val id: String,
        val label: String,
        val host: String,
        val port: Int = DEFAULT_PORT,
        val pin: String,
        val sni: String = DEFAULT_SNI,
        val custom: Boolean = false,
    )

    val PRIMARY = Preset(
        id = "sg",
        label = "Singapore",
        host = REMOTE_SG,
        pin = PIN_SG,
    )

    val KR = Preset(
        id = "kr",
        label = "South Korea",
        host = REMOTE_KR,
        pin = PIN_KR,
    )

    /**
     * The custom entry has an empty host and pin, flagged by custom = true.
     */
    val ALL: List<Preset> = listOf(
        PRIMARY,
        KR,
        Preset(id = "custom", label = "Custom…", host = "", pin = "", custom = true),
    )

    /**
     * Any id not in ALL, such as "fra", yields PRIMARY rather than null.
     */
    fun byId(id: String): Preset = ALL.firstOrNull { it.id == id } ?: PRIMARY

    fun defaultHost() = PRIMARY.host
    /**
     * Returns the port as text, for example "443".
     */
    fun defaultPort() = PRIMARY.port.toString()
    fun defaultPin() = PRIMARY.pin
    fun defaultSni() = PRIMARY.sni

    /** Returns the built-in pin for a known server host, or null if unknown. */
    fun knownPin(host: String): String? = when (host.trim()) {
        REMOTE_SG -> PIN_SG
        REMOTE_KR -> PIN_KR
        REMOTE_FRA -> PIN_FRA
        else -> null
    }
}
