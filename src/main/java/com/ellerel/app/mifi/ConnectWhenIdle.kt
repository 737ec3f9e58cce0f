/*
 * Connects the session on the main thread unless the router upstream is waiting.
 */
package com.ellerel.app.mifi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DawnMiFiRuntime.connectWhenIdle() {
    if (!RouterUpstream.waiting) {
        withContext(Dispatchers.Main) { connectSession() }
    }
}
