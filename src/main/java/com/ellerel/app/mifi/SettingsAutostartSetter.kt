/*
 * Writes the configured boot autostart flag into runtime.prefs when run.
 */
package com.ellerel.app.mifi

internal class SettingsAutostartSetter(
    private val runtime: DawnMiFiRuntime,
    private val bootAutostart: Boolean,
) {
    suspend fun run() {
        runtime.prefs.setAutoStart(bootAutostart)
    }
}
