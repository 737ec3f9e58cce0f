package com.ellerel.app.split

/**
 * Region signals read from the device, as pure values.
 *
 * `zoneCountry` only narrows detection: [RegionDetect.match] requires it to agree
 * with the locale country before a product is seeded.
 */
data class RegionSignals(
    val localeCountry: String?,
    val zoneCountry: String?,
    val zoneId: String,
)
