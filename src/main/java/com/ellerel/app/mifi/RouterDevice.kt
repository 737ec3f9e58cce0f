package com.ellerel.app.mifi

import android.os.Build

object RouterDevice {
    /** Lets an emulator pass as the router; nothing switches it on. */
    @Volatile private var emulatorSimulation = false

    /** True on the supported M3A MiFi hardware or under emulator simulation. */
    fun isRouter(): Boolean = detects(Build.MODEL, Build.DEVICE) || emulatorSimulation

    /**
     * The model, matched case-insensitively, and the exact device name must both match. A null
     * model gives false.
     */
    fun detects(model: String?, device: String?): Boolean =
        model.equals("M3A", ignoreCase = true) && device == "k6877v1_64_mifi_m3"

    fun simulated(): Boolean = emulatorSimulation

    /** Always false. */
    fun enableEmulatorSimulation(): Boolean = false
}
