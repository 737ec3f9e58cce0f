/*
 * Ends the current session by delegating to the session model's disconnect.
 */
package com.ellerel.app.mifi

suspend fun DawnMiFiRuntime.disconnectSession() {
    owner.sessionModel.disconnect()
}
