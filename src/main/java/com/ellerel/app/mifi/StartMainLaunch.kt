/*
 * Runs the owner's start-main action on the main thread.
 */
package com.ellerel.app.mifi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DawnMiFiRuntime.startMainLaunch() {
    withContext(Dispatchers.Main) { owner.startMainAction() }
}
