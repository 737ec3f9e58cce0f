package com.ellerel.app.split

/** Fetched profile plus the error that came with it. */
data class ProfileFetch(
    val profile: CachedSplitProfile?,
    val error: String?,
    /** Raw probe targets JSON from the same fetch; null when absent. */
    val probeTargetsJson: String? = null,
    /** The probe version; 0 when absent. */
    val probeVersion: Int = 0,
)
