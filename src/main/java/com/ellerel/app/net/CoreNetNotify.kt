package com.ellerel.app.net

/**
 * Maps a live network transition to the `notifyNetworkChanged` wire kind the
 * core expects, and decides whether the transition may be forwarded at all.
 */
object CoreNetNotify {

    /** The kind reported when no usable network exists. */
    const val ABSENT = "none"

    /** What a connectivity event should do. */
    data class Plan(
        /**
         * The `notifyNetworkChanged` wire kind, or null when this shell must not
         * dispatch one (past an authentication failure).
         */
        val notify: String?,
    )

    /** Map a media token to the accepted wire set; anything unrecognised becomes "unknown". */
    fun kind(satisfied: Boolean, media: String): String {
        /**
         * Satisfaction wins over media: kind(false, "wifi") is "none".
         */
        if (!satisfied) return "none" // no default network
        return when (media) {
            "wifi" -> "wifi"
            "cell", "cellular" -> "cellular"
            "eth", "ethernet" -> "ethernet"
            else -> "unknown"
        }
    }

    /**
     * Full plan from (validity, media) plus whether the session has ended in an
     * authentication failure. A lost network is always reported as "none".
     */
    fun plan(satisfied: Boolean, media: String, authTerminal: Boolean): Plan {
        // This check comes before authTerminal, so a lost network is reported as "none" even after
        // an authentication failure.
        if (!satisfied) return Plan(notify = "none")
        // Past an authentication failure there is no session left to notify.
        if (authTerminal) return Plan(notify = null)
        // Example: plan(true, "cell", false) gives "cellular", and plan(true, "bt", false) gives
        // "unknown".
        return Plan(notify = kind(true, media))
    }

    /**
     * Plan for an upstream transport token: "none" or a blank token means no
     * usable network.
     */
    fun upstreamPlan(transport: String, authTerminal: Boolean): Plan =
        plan(transport != "none" && transport.isNotBlank(), transport, authTerminal)

    /** Android network callbacks trigger notifications unless the session ended in an authentication failure. */
    fun androidTriggers(authTerminal: Boolean): Boolean = !authTerminal
}
