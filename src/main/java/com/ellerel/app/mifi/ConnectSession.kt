/*
 * Starts a session connection through the owner's session model.
 */
package com.ellerel.app.mifi

suspend fun DawnMiFiRuntime.connectSession() {
    owner.sessionModel.connectFromApp(true)
}
