/*
 * Returns whatever trySilentRelogin reports, with no other work around it.
 */
package com.ellerel.app.model

internal suspend fun AppModel.refreshFallbackDnsRelogin(): Boolean {
    return trySilentRelogin()
}
