/*
 * Builds the capabilities response as a JSON string. json() writes the fixed API_VERSION and
 * DEVICE_KIND, the caller's model and firmware strings, and a nested features object with one
 * boolean per Features field under a snake_case key. Features is a data class whose defaults mix
 * true and false, so a caller overrides only the flags that differ, for example with copy().
 */
package com.ellerel.app.mifi

import org.json.JSONException
import org.json.JSONObject

/**
 * Capabilities protocol contract: API version, device kind, model, firmware
 * and the per-feature availability flags.
 */
object DawnMiFiCapabilities {
    /** Builds the capabilities result payload. */
    @Throws(JSONException::class)
    fun json(model: String, firmware: String, f: Features): String = JSONObject()
        .put("", true)
        .put("api_version", API_VERSION)
        .put("device_kind", DEVICE_KIND)
        .put("model", model)
        .put("firmware", firmware)
        .put("features", JSONObject()
            .put("wifi", f.wifi)
            .put("wifi_delete", f.wifiDelete)
            .put("hotspot", f.hotspot)
            .put("captive_portal", f.captivePortal)
            .put("dual_uplink", f.dualUplink)
            .put("node_select", f.nodeSelect)
            .put("diagnostics_log", f.diagnosticsLog)
            .put("blackhole", f.blackhole)
            .put("cellular_signal", f.cellularSignal)
            .put("split", f.split)
            .put("management_password", f.managementPassword)
            .put("account", f.account)
            .put("wifi_location", f.wifiLocation)
            .put("share_vpn_hotspot", f.shareVpnHotspot)
            .put("wifi_power", f.wifiPower))
        .toString()

    /**
     * Per-field availability. Fields this build cannot do default to false;
     * false means "not in this build".
     */
    data class Features(
        val wifi: Boolean = true,
        val wifiDelete: Boolean = true,
        val hotspot: Boolean = true,
        val captivePortal: Boolean = true,
        val dualUplink: Boolean = true,
        val nodeSelect: Boolean = true,
        val diagnosticsLog: Boolean = true,
        val blackhole: Boolean = false,
        val cellularSignal: Boolean = false,
        val split: Boolean = true,
        val managementPassword: Boolean = true,
        val account: Boolean = true,
        val wifiLocation: Boolean = true,
        val shareVpnHotspot: Boolean = false,
        val wifiPower: Boolean = false,
    )

    /**
     * Sent unchanged as api_version in every payload json() builds; being an Int, it serializes as
     * a JSON number, not a string.
     */
    const val API_VERSION = 1
    /**
     * Sent as device_kind in every payload; being const, it cannot vary per call or with the
     * Features passed in.
     */
    const val DEVICE_KIND = "android_mifi"
}
