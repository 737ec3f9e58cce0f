/*
 * Disconnects runtime.owner.sessionModel on the caller's dispatcher when run.
 */
package com.ellerel.app.mifi

internal class StartDisconnect(private val runtime: DawnMiFiRuntime) {
    suspend fun run() {
        runtime.owner.sessionModel.disconnect()
    }
}
