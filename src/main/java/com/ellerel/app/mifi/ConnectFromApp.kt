/*
 * Asks the session model to connect, passing true, either through the runtime extension or through
 * a wrapper class.
 */
package com.ellerel.app.mifi

suspend fun DawnMiFiRuntime.connectFromApp() {
    owner.sessionModel.connectFromApp(true)
}

internal class ConnectFromApp(private val runtime: DawnMiFiRuntime) {
    suspend fun run() {
        runtime.owner.sessionModel.connectFromApp(true)
    }
}
