/*
 * Stores the hotspot SSID with surrounding whitespace trimmed, and the band as given.
 */
package com.ellerel.app.mifi

suspend fun DawnMiFiRuntime.saveHotspotConfig(
    ssid: String,
    normBand: String,
) {
    prefs.setHotspotConfig(ssid.trim(), normBand)
}
