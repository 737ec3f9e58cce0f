/*
 * Disconnects the session first, then logs the app model out for the router.
 */
package com.ellerel.app.mifi

suspend fun DawnMiFiRuntime.logoutRouter() {
    owner.sessionModel.disconnect()
    owner.appModel.logoutForRouter()
}
