package com.ellerel.app.model

import android.content.Context
import android.util.Log
import com.ellerel.app.mifi.RouterDevice
import com.ellerel.app.share.RootShell
import com.ellerel.app.tv.TvDevices

/**
 * Decides whether the MiFi/router-mode UI is available: always on router
 * devices, and on rooted devices that are not televisions. The last root
 * probe result is cached in SharedPreferences.
 */
object MifiGate {
    private const val PREFS = "mifi_gate"
    private const val KEY_ROOT = "root_detected"
    private const val TAG = "MifiGate"

    /** Cached `RootShell.probe()` answer. */
    @Volatile
    var rootDetected: Boolean = false
        private set

    /** Cached television detection. Televisions never unlock through root. */
    @Volatile
    private var television: Boolean = false

    /** Gate computed from the cached inputs. */
    fun allowed(): Boolean =
        allowed(rootDetected, RouterDevice.isRouter(), television)

    /** Seeds the cached inputs from device detection and the stored root result. */
    fun init(context: Context) {
        val app = context.applicationContext
        // Any detection failure counts as "not a television", so root can still unlock.
        television = runCatching { TvDevices.isTelevisionDevice(app) }.getOrDefault(false)
        rootDetected = runCatching {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ROOT, false)
        }.getOrDefault(false)
    }

    /**
     * Runs `RootShell.probe()` and persists the answer so the cache
     * survives relaunches.
     */
    fun refresh(context: Context): Boolean {
        val app = context.applicationContext
        // Televisions skip the probe and leave the stored answer unchanged; allowed() still
        // ignores root for them.
        if (television) {
            rootDetected = false
            return allowed()
        }
        // A throwing probe counts as not rooted, and that false is persisted too.
        val detected = runCatching { RootShell.probe(false).rooted }.getOrDefault(false)
        if (detected != rootDetected) Log.i(TAG, "root_detected=$detected")
        rootDetected = detected
        // A failed write is ignored; the in-memory answer still holds until the next launch.
        runCatching {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ROOT, detected).apply()
        }
        return allowed()
    }

    /** Test-only: force the cached gate inputs without touching Android. */
    internal fun setForTest(root: Boolean, tv: Boolean = false) {
        rootDetected = root
        television = tv
    }

    /**
     * Router flavor unlocks on its own; root counts only when the device is not a television.
     */
    fun allowed(root: Boolean, routerFlavor: Boolean, tv: Boolean = false): Boolean =
        routerFlavor || (root && !tv)
}
