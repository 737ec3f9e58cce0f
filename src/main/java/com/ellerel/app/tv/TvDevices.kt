package com.ellerel.app.tv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * TV-vs-phone detection. [isTelevisionDevice] gathers the facts
 * (UI mode type + leanback feature) from the device; the remaining
 * decisions are pure.
 */
object TvDevices {

    /**
     * Prefers the [UiModeManager] mode type, falling back to the
     * configuration's UI mode type when the service is unavailable.
     */
    fun isTelevisionDevice(context: Context): Boolean {
        val modeType = context.getSystemService(UiModeManager::class.java)?.currentModeType
        // Masking keeps only the type bits, dropping night-mode and other flags.
        val configType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        // A failed feature query counts as no leanback instead of throwing.
        val leanback = runCatching {
            context.packageManager.hasSystemFeature("android.software.leanback")
        }.getOrDefault(false)
        // The config type is checked again on its own, so a TV configuration counts even when the
        // manager reports another mode.
        return isTelevision(modeType ?: configType, leanback) || isTelevision(configType, false)
    }

    /**
     * A device is a TV when it reports [Configuration.UI_MODE_TYPE_TELEVISION]
     * or advertises leanback support. Either signal alone is enough.
     */
    fun isTelevision(uiModeType: Int, hasLeanbackFeature: Boolean): Boolean =
        uiModeType == Configuration.UI_MODE_TYPE_TELEVISION || hasLeanbackFeature

    /** The hotspot share setting is only offered on non-TV devices. */
    fun showHotspotShareSetting(featureEnabled: Boolean, television: Boolean): Boolean =
        featureEnabled && !television
}
