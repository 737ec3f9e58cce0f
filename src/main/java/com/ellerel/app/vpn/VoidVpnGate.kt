package com.ellerel.app.vpn

/**
 * Gate for the void VPN mode of ElleRelService.
 */
object VoidVpnGate {
    /**
     * The overload called here always returns false, so debugBuild() never changes the result.
     */
    fun allowed(): Boolean = allowed(debugBuild())

    /** Reads `BuildConfig.DEBUG` reflectively; false when it can't be read. */
    fun debugBuild(): Boolean =
        runCatching { Class.forName("com.ellerel.app.BuildConfig").getField("DEBUG").getBoolean(null) }
            .getOrElse { false }

    /** Always false, whatever the build type. */
    fun allowed(debugBuild: Boolean): Boolean = false
}
