package com.ellerel.app.mifi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Applies a management body: hotspot VPN sharing is stored first, then
 * smart-split routing settings are applied on the main thread.
 */
suspend fun DawnMiFiRuntime.applyManagementBody(body: JSONObject) {
    if (body.has("share_vpn_hotspot")) {
        // getBoolean throws on a non-boolean value, leaving the later settings unapplied.
        prefs.setShareVpnHotspot(body.getBoolean("share_vpn_hotspot"))
    }
    // Keys absent from the body leave their current settings untouched.
    withContext(Dispatchers.Main) {
        if (body.has("smart_split")) {
            owner.appModel.setRouteSplit(body.getBoolean("smart_split"))
        }
        if (body.has("split_country")) {
            owner.appModel.setSplitCountry(body.getString("split_country"))
        }
    }
}
