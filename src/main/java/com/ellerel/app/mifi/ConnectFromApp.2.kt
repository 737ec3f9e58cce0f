package com.ellerel.app.mifi

internal class ConnectFromApp(private val runtime: DawnMiFiRuntime) {
    suspend fun run() {
        // Calls connectFromApp with true on the caller's dispatcher, without switching.
        runtime.owner.sessionModel.connectFromApp(true)
    }
}
