package com.ellerel.app.mifi

/** Server pick from the router dashboard. When switching, the session
 *  is told about the change from the previous server to the new one. */
fun DawnMiFiRuntime.selectServerAndNotify(
    prefId: String,
    sessionConnected: Boolean,
    currentServerId: String,
) {
    owner.appModel.selectServer(prefId)
    // The selection is always applied; the session is notified only while connected.
    if (sessionConnected) {
        owner.sessionModel.onServerSelected(currentServerId, prefId)
    }
}
