/*
 * Saves a custom login, then the raw config JSON.
 */
package com.ellerel.app.mifi

import com.ellerel.app.data.PrefsStore

suspend fun DawnMiFiRuntime.saveLoginConfig(
    username: String,
    host: String,
    port: Int,
    pin: String,
    sni: String,
    cur: PrefsStore.Saved,
    configJson: String,
) {
    // Only the connection fields come from the arguments, with the port stored as text; every
    // other setting is copied unchanged from cur.
    prefs.saveLogin(
        username,
        true,
        "custom",
        host,
        port.toString(),
        pin,
        sni,
        cur.refreshMins,
        cur.idleSecs,
        cur.coverH3,
        cur.filterMcast,
        cur.filterDisc,
        cur.filterPriv,
        cur.filterLl,
    )
    prefs.saveLastConfigJson(configJson)
}
