/*
 * Runs StartDisconnect on the main dispatcher and suspends the caller until that disconnect
 * returns.
 */
package com.ellerel.app.mifi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartMainDisconnect(private val runtime: DawnMiFiRuntime) {
    suspend fun run() {
        withContext(Dispatchers.Main) {
            StartDisconnect(runtime).run()
        }
    }
}
