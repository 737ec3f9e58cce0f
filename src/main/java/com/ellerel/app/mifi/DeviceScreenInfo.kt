/*
 * Decides whether the device lacks a screen from its build model and device name alone. detect
 * returns false with "m3a_profile" when either name matches the profile, and otherwise returns
 * null with "unknown" rather than claiming a screen exists. read passes the real Build values and
 * the DisplayManager display count, which is recorded but does not affect hasScreen.
 */
package com.ellerel.app.mifi

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build

/** Device display capability facts; only a matching model or device profile maps to no-screen. */
data class DeviceScreenInfo(
    val hasScreen: Boolean?,
    val detection: String,
    val logicalDisplayCount: Int?,
) {
    companion object {
        fun detect(
            model: String,
            device: String,
            logicalDisplayCount: Int?,
        ): DeviceScreenInfo {
            val profileMatch = model.trim().equals("", ignoreCase = true) ||
                device.trim().equals("", ignoreCase = true)
            return DeviceScreenInfo(
                hasScreen = if (profileMatch) false else null,
                detection = if (profileMatch) "m3a_profile" else "unknown",
                logicalDisplayCount = logicalDisplayCount,
            )
        }

        fun read(context: Context): DeviceScreenInfo = detect(
            model = Build.MODEL,
            device = Build.DEVICE,
            logicalDisplayCount = context.getSystemService(DisplayManager::class.java)?.displays?.size,
        )
    }
}
