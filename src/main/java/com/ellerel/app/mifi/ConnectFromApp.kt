package com.ellerel.app.mifi

suspend fun DawnMiFiRuntime.connectFromApp() {
    // Forwards to the session model with the flag set to true.
    owner.sessionModel.connectFromApp(true)
}
