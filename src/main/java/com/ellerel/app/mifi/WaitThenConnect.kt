package com.ellerel.app.mifi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay

internal class WaitThenConnect(private val runtime: DawnMiFiRuntime) {
    suspend fun run() {
        // Pauses one second so the waiting flag is read only afterwards.
        delay(1_000)
        // Only connect if the router upstream is not still being waited on.
        if (!RouterUpstream.waiting) {
            withContext(Dispatchers.Main) {
                ConnectFromApp(runtime).run()
            }
        }
    }
}
