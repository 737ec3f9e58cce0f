/*
 * Wraps the ellerel_client_ffi JNI library in one singleton: the library is loaded on demand
 * through ensureLoaded, and almost every wrapper starts with that check (or a plain read of
 * available) and returns a sentinel such as -1, 0L, null or "" instead of calling native code that
 * isn't there. Many wrappers also catch Throwable from the native call and turn it into a second
 * sentinel, usually -2. Rules, ownership, CNAME, IP-range and DNS-cache state lives in native
 * memory behind opaque Long handles, with 0L meaning "no handle"; each *New returns one and the
 * matching *Free releases it. In the other direction, native code calls the @JvmStatic platform*
 * and onDownlinkPacket methods, which reach the running ElleRelService through its static
 * instance. Fallback DNS and tunnel-mode calls go through fdns or fdnsExcl, which remember for the
 * rest of the process that the loaded library lacks those exports.
 */
package com.ellerel.app.core

import android.os.ParcelFileDescriptor
import android.util.Log
import com.ellerel.app.mifi.RouterUpstream
import com.ellerel.app.net.SessionRepush
import com.ellerel.app.net.VpnReconnectMonitor
import com.ellerel.app.vpn.AndroidPacketTransport
import com.ellerel.app.vpn.ElleRelService
import java.io.IOException

/**
 * Bridge to the ellerel_client_ffi native library.
 */
object NativeCore {
    /**
     * Result and kind codes shared with the native core. Several of them have the same value
     * (DNS_REFRESH_REPLY, DNS_SOURCE_TUNNEL and DNS_STALE are all 1, and DNS_HIT and
     * DNS_USER_TRAFFIC are both 0), so each one only means something next to the call that
     * produced or takes it.
     */
    const val DNS_HIT = 0
    const val DNS_MISS = 2
    const val DNS_REFRESH_REPLY = 1
    const val DNS_SOURCE_TUNNEL = 1
    const val DNS_STALE = 1
    const val DNS_USER_TRAFFIC = 0
    const val IP_RANGES_INVALID = -4
    const val IP_RANGES_NEW = 0
    const val IP_RANGES_UNCHANGED = 1
    /**
     * probeMs puts this value, -2, in place of a missing measurement, so it must not collide with
     * a real millisecond reading.
     */
    const val PROBE_SKIPPED_MS = -2
    /**
     * isAlreadyRunning matches an rc against this code.
     */
    const val QV_ERR_ALREADY_RUNNING = -6

    /**
     * Given to System.loadLibrary, which maps the name to the platform file name, lib<name>.so on
     * Android.
     */
    private const val LIB = "ellerel_client_ffi"
    private const val TAG = "NativeCore"

    /**
     * Volatile so that a successful load on one thread is seen by all other threads. Only
     * ensureLoaded changes it. Methods that test it directly, rather than calling ensureLoaded,
     * never cause a load themselves.
     */
    @Volatile
    var available = false
        private set

    /**
     * Holds the message of the last load failure, or the fixed text that start writes.
     * ensureLoaded clears it on success. loadErrorMessage returns it, and lastError returns it
     * while the library is not loaded.
     */
    @Volatile private var loadError: String? = null

    // Set once the loaded .so turns out to lack the fallback_dns/tunnel_mode exports.
    @Volatile private var fdnsMissing = false

    // Set once the loaded .so turns out to lack the is_excluded/probe_domain exports.
    @Volatile private var fdnsExclMissing = false

    /**
     * rc -6 always counts as "already running". Any other non-zero rc counts only when the error
     * text contains "already running", ignoring case. A null error is treated as empty. Example:
     * rc=-1 with "Core Already Running" gives true, while rc=0 with the same text gives false.
     */
    fun isAlreadyRunning(rc: Int, lastError: String?): Boolean {
        val contains = (lastError ?: "").contains("already running", ignoreCase = true)
        return rc == QV_ERR_ALREADY_RUNNING || (rc != 0 && contains)
    }

    /**
     * After the first success this returns at once. After a failure, available stays false, so
     * every later call tries System.loadLibrary again.
     */
    fun ensureLoaded(): Boolean {
        if (available) return true
        return try {
            System.loadLibrary(LIB)
            available = true
            loadError = null
            // nativeVersion runs inside the try. If it throws after the library has loaded, the
            // catch resets available to false and the method reports failure.
            Log.i(TAG, "loaded $LIB version=${nativeVersion()}")
            true
        } catch (t: Throwable) {
            available = false
            loadError = t.message
            Log.w(TAG, "native lib not loaded: ${t.message}")
            false
        }
    }

    fun loadErrorMessage(): String? = loadError

    /**
     * Never throws. It returns a fixed stub string when the library is absent, and the error text
     * when the native call fails.
     */
    fun version(): String = when {
        !ensureLoaded() -> "stub (no .so)"
        else -> runCatching { nativeVersion() }.getOrElse { "error: ${it.message}" }
    }

    fun start(configJson: String): Int {
        if (!ensureLoaded()) {
            // Replaces whatever message ensureLoaded stored. After a failed start,
            // loadErrorMessage and lastError therefore report this fixed text.
            loadError = "libquicvpn_client_ffi.so missing — run deploy/build-android-native.sh"
            return -1
        }
        return nativeStart(configJson)
    }

    fun stop(): Int {
        // Reads available without trying to load, so stop never triggers a load. If the library
        // was never loaded, it returns 0 without calling native code.
        if (!available) return 0
        return nativeStop()
    }

    fun statusJson(): String {
        if (!ensureLoaded()) {
            // Placeholder status with phase idle and zeroed metrics. Its message is the key
            // home.native_missing, so the UI can show status even without the library.
            return "{\"phase\":\"idle\",\"message\":\"home.native_missing\",\"server_host\":\"\",\"vpn_down_mbps\":0,\"vpn_up_mbps\":0,\"rtt_ms\":0,\"uptime_s\":0,\"route_mode\":\"full\",\"account_month\":\"\",\"used_total_gb\":0,\"max_up_mbps\":0,\"max_down_mbps\":0,\"online_devices\":0,\"account_msg\":\"\"}"
        }
        return nativeStatusJson()
    }

    /**
     * Does not attempt a load. While not loaded it returns the stored load error, or a fixed text
     * when none was recorded.
     */
    fun lastError(): String =
        if (!available) loadError ?: "native not loaded" else nativeLastError()

    /**
     * Asks the core to reconnect now. Clears the reconnect monitor's sleep window first.
     * Returns -1 (lib not loaded) / -2 (native call failed), else the native rc.
     */
    fun reconnectNow(trigger: String = "app"): Int {
        // The sleep window is cleared before the load check, so it is cleared even when the call
        // then returns -1.
        VpnReconnectMonitor.clearSleepWindow()
        if (!ensureLoaded()) return -1
        return try {
            nativeReconnectNow(trigger)
        } catch (e: Throwable) {
            Log.w(TAG, "reconnectNow unavailable: ${e.message}")
            -2
        }
    }

    /**
     * Reports a network change of the given kind. -1 if the bridge isn't loaded,
     * -2 if the native call failed.
     *
     * `addrChanged` is normalized to 0/1 before being passed on; the single-argument
     * form passes 1.
     */
    fun notifyNetworkChanged(kind: String): Int = notifyNetworkChanged(kind, SessionRepush.ADDR_CHANGED)

    fun notifyNetworkChanged(kind: String, addrChanged: Int): Int {
        if (!ensureLoaded()) return -1
        // Any non-zero input becomes 1. For example, addrChanged=5 is passed on as 1 and 0 stays
        // 0.
        val ac = if (addrChanged != 0) 1 else 0
        return try {
            nativeNotifyNetworkChanged2(kind, ac)
        } catch (e: Throwable) {
            Log.w(TAG, "notifyNetworkChanged2 unavailable: ${e.message}")
            -2
        }
    }

    /** -1 = bridge not loaded, -2 = native call failed, else the native rc. */
    fun notifyClockSynced(): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeNotifyClockSynced()
        } catch (e: Throwable) {
            Log.w(TAG, "notifyClockSynced unavailable: ${e.message}")
            -2
        }
    }

    /** Sleep edge. -1 = bridge not loaded, -2 = symbol missing, else the native rc. */
    fun notifySleep(): Int {
        // Only UnsatisfiedLinkError becomes -2. Any other Throwable from the native call
        // propagates to the caller. The rc is logged for every outcome that returns, including -1.
        val rc = if (!ensureLoaded()) -1 else try {
            nativeNotifySleep()
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "notifySleep unavailable: ${e.message}")
            -2
        }
        Log.i(TAG, "notifySleep rc=$rc")
        return rc
    }

    /** Wake edge. -1 = bridge not loaded, -2 = symbol missing, else the native rc. */
    fun notifyWake(): Int {
        // Same structure as notifySleep: only a missing symbol is caught, and every returned rc is
        // logged.
        val rc = if (!ensureLoaded()) -1 else try {
            nativeNotifyWake()
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "notifyWake unavailable: ${e.message}")
            -2
        }
        Log.i(TAG, "notifyWake rc=$rc")
        return rc
    }

    /**
     * true = the auth failure stops for good, false = keep retrying, null = bridge not loaded
     * or the native call failed.
     */
    fun classifyAuthStops(code: Int, reason: String = ""): Boolean? {
        if (!ensureLoaded()) return null
        return try {
            // Only a native result of exactly 1 means "stops". 0, negative numbers and any other
            // value all map to false.
            nativeClassifyAuth(code, reason) == 1
        } catch (e: Throwable) {
            Log.w(TAG, "classifyAuth unavailable: ${e.message}")
            null
        }
    }

    // ---- decoy engine knobs -------------------------------------------------

    /** -1 = bridge not loaded or native call failed, else apply rc. */
    fun setDecoyProfile(json: String): Int {
        if (!ensureLoaded()) return -1
        return try {
            // The decoy setters return -1 both when the library is not loaded and when the native
            // call fails. Unlike most other setters here, they have no separate -2.
            nativeSetDecoyProfile(json)
        } catch (e: Throwable) {
            Log.w(TAG, "setDecoyProfile: ${e.message}")
            -1
        }
    }

    /** -1 = bridge not loaded or native call failed, else apply rc. */
    fun setDecoyPlatform(json: String): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeSetDecoyPlatform(json)
        } catch (e: Throwable) {
            Log.w(TAG, "setDecoyPlatform: ${e.message}")
            -1
        }
    }

    /** Fire-and-forget usage report for the given day. */
    fun setDecoyUsage(day: String, bytesToday: Long, requestsToday: Long) {
        if (!ensureLoaded()) return
        try {
            // The native call returns nothing and failures are only logged, so the caller never
            // learns whether the usage report arrived.
            nativeSetDecoyUsage(day, bytesToday, requestsToday)
        } catch (e: Throwable) {
            Log.w(TAG, "setDecoyUsage: ${e.message}")
        }
    }

    /** -1 = bridge not loaded or native call failed, else apply rc. */
    fun setDecoyConditions(json: String): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeSetDecoyConditions(json)
        } catch (e: Throwable) {
            Log.w(TAG, "setDecoyConditions: ${e.message}")
            -1
        }
    }

    // ---- multi-node failover ----------------------------------------------
    // -1 = bridge not loaded, -2 = native call failed.

    fun setNodeCandidates(json: String): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeSetNodeCandidates(json)
        } catch (e: Throwable) {
            Log.w(TAG, "setNodeCandidates unavailable: ${e.message}")
            -2
        }
    }

    fun setAutoSwitch(json: String): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeSetAutoSwitch(json)
        } catch (e: Throwable) {
            Log.w(TAG, "setAutoSwitch unavailable: ${e.message}")
            -2
        }
    }

    // ---- proactive liveness -----------------------------------------------

    /** -1 when the bridge is not loaded or the native call failed, else the native rc. */
    fun probeLiveness(timeoutMs: Int = 1200): Int {
        if (!ensureLoaded()) return -1
        return try {
            // Fails silently: nothing is logged, and a thrown native error looks the same as "not
            // loaded" (-1).
            nativeProbeLiveness(timeoutMs)
        } catch (e: Throwable) {
            -1
        }
    }

    // ---- server probe control ---------------------------------------------
    // -1 = bridge not loaded, -2 = native call failed.

    fun setServerProbeTargets(json: String): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeSetServerProbeTargets(json)
        } catch (e: Throwable) {
            Log.w(TAG, "setServerProbeTargets unavailable: ${e.message}")
            -2
        }
    }

    fun setCaptive(on: Boolean): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeSetCaptive(if (on) 1 else 0)
        } catch (e: Throwable) {
            Log.w(TAG, "setCaptive unavailable: ${e.message}")
            -2
        }
    }

    // ---- network probe measurements ---------------------------------------

    /** A missing measurement is reported as [PROBE_SKIPPED_MS]. */
    fun probeMs(value: Int?): Int = value ?: PROBE_SKIPPED_MS

    /**
     * These three knobs share pathKnob. The native functions return nothing, so a 0 result only
     * means the call did not throw.
     */
    fun setPathSatisfied(on: Boolean): Int = pathKnob("setPathSatisfied", on, ::nativeSetPathSatisfied)

    fun setCellular(on: Boolean): Int = pathKnob("setCellular", on, ::nativeSetCellular)

    fun setPathWeak(on: Boolean): Int = pathKnob("setPathWeak", on, ::nativeSetPathWeak)

    /**
     * Converts the Boolean to 1 or 0 for the native call. It returns -1 when not loaded, -2 when
     * the call throws, and 0 otherwise.
     */
    private fun pathKnob(name: String, on: Boolean, call: (Int) -> Unit): Int {
        if (!ensureLoaded()) return -1
        return try {
            call(if (on) 1 else 0)
            0
        } catch (e: Throwable) {
            Log.w(TAG, "$name unavailable: ${e.message}")
            -2
        }
    }

    /**
     * Called from native code for a decoy socket: protects the fd from the VPN and binds it
     * via RouterUpstream. Returns false for an unusable destination (address length, protocol
     * or port), when there is no service instance, or when protect/bind fails.
     */
    @JvmStatic
    fun platformDecoyProtect(handle: Long, proto: Int, dstIp: ByteArray?, dstPort: Int): Boolean {
        // The destination checks run before the service lookup, so a rejected destination never
        // touches the fd. The address must be 4 or 16 bytes, the protocol must be 6 or 17 (the IP
        // protocol numbers for TCP and UDP), and the port must be 1..65535. For example, a 5-byte
        // address, or port 0, returns false.
        if (dstIp == null || (dstIp.size != 4 && dstIp.size != 16)) return false
        if (proto != 6 && proto != 17) return false
        if (dstPort !in 1..65535) return false
        val svc = ElleRelService.instance ?: return false
        // toInt keeps only the low 32 bits of the handle, which are then used as the file
        // descriptor.
        val fd = handle.toInt()
        return try {
            // The && short-circuits, so bindFd is called only when protect succeeds.
            svc.protect(fd) && RouterUpstream.bindFd(fd)
        } catch (e: Throwable) {
            Log.w(TAG, "platformDecoyProtect: ${e.message}")
            false
        }
    }

    @JvmStatic
    private external fun nativeVersion(): String

    @JvmStatic
    private external fun nativeStart(configJson: String): Int

    @JvmStatic
    private external fun nativeStop(): Int

    @JvmStatic
    private external fun nativeStatusJson(): String

    @JvmStatic
    private external fun nativeLastError(): String

    /**
     * Public and unwrapped: calling it directly skips the load check and all error handling.
     */
    @JvmStatic
    external fun nativeTunReady(fd: Int): Int

    /**
     * Public. Calling it directly skips the close-on-failure handling in tunReadySeq, leaving the
     * fd with the caller.
     */
    @JvmStatic
    external fun nativeTunReadySeq(seq: Long, fd: Int): Int

    @JvmStatic
    private external fun nativeRequestHardEnd(code: String): Int

    @JvmStatic
    private external fun nativeRegisterExternalRefresh(query: ByteArray): Int

    @JvmStatic
    private external fun nativeReconnectNow(trigger: String): Int

    @JvmStatic
    private external fun nativeNotifyNetworkChanged2(kind: String, addrChanged: Int): Int

    @JvmStatic
    private external fun nativeNotifyClockSynced(): Int

    @JvmStatic
    private external fun nativeNotifySleep(): Int

    @JvmStatic
    private external fun nativeNotifyWake(): Int

    private external fun nativeClassifyAuth(code: Int, reason: String): Int

    /**
     * With no argument it sends "phys_network_changed" as the end code.
     */
    fun requestHardEnd(code: String = "phys_network_changed"): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeRequestHardEnd(code)
        } catch (e: Throwable) {
            Log.w(TAG, "requestHardEnd unavailable: ${e.message}")
            -2
        }
    }

    /** -1 if the bridge is not loaded, -2 if the native call failed, else the native rc. */
    fun registerExternalRefresh(query: ByteArray): Int {
        // Reads available instead of calling ensureLoaded, so this call alone never loads the
        // library.
        if (!available) return -1
        return try {
            nativeRegisterExternalRefresh(query)
        } catch (e: Throwable) {
            Log.w(TAG, "registerExternalRefresh: ${e.message}")
            -2
        }
    }

    /** Dial hold on/off. -1 = no ffi, -2 = native call failed. */
    fun setDialHold(on: Boolean): Int {
        // The Boolean is passed as 1 or 0.
        if (!ensureLoaded()) return -1
        return try {
            nativeSetDialHold(if (on) 1 else 0)
        } catch (t: Throwable) {
            Log.w(TAG, "setDialHold unavailable: ${t.message}")
            -2
        }
    }

    // ---- host probe config -------------------------------------------------

    /** Ships the probe config JSON to the core. */
    fun updateProbeConfig(json: String): Int {
        if (!ensureLoaded()) return -1
        return try {
            nativeUpdateProbeConfig(json)
        } catch (e: Throwable) {
            Log.w(TAG, "updateProbeConfig unavailable: ${e.message}")
            -2
        }
    }

    /** 0 = ack, -1 = bridge not loaded, -2 = native call failed. */
    fun reportNetProbe(dnsMs: Int, tcpMs: Int, domesticMs: Int): Int {
        if (!ensureLoaded()) return -1
        return try {
            // Callers can run each value through probeMs, so a missing measurement arrives as
            // PROBE_SKIPPED_MS rather than as a plausible time.
            nativeReportNetProbe(dnsMs, tcpMs, domesticMs)
        } catch (e: Throwable) {
            Log.w(TAG, "reportNetProbe unavailable: ${e.message}")
            -2
        }
    }

    // ---- native bridges ------------------------------------------------------
    @JvmStatic
    private external fun nativeSetDecoyProfile(json: String): Int

    @JvmStatic
    private external fun nativeSetDecoyPlatform(json: String): Int

    @JvmStatic
    private external fun nativeSetDecoyUsage(day: String, bytesToday: Long, requestsToday: Long)

    @JvmStatic
    private external fun nativeSetDecoyConditions(json: String): Int

    @JvmStatic
    private external fun nativeSetDialHold(on: Int): Int

    @JvmStatic
    private external fun nativeUpdateProbeConfig(json: String): Int

    @JvmStatic
    private external fun nativeSetServerProbeTargets(json: String): Int

    @JvmStatic
    private external fun nativeSetCaptive(on: Int): Int

    @JvmStatic
    private external fun nativeReportNetProbe(dnsMs: Int, tcpMs: Int, domesticMs: Int): Int

    @JvmStatic
    private external fun nativeSetPathSatisfied(on: Int)

    @JvmStatic
    private external fun nativeSetCellular(on: Int)

    @JvmStatic
    private external fun nativeSetPathWeak(on: Int)

    /**
     * The candidate and auto-switch externals are public, so they can be called without the load
     * check or the -2 handling in their wrappers.
     */
    @JvmStatic
    external fun nativeSetNodeCandidates(json: String): Int

    @JvmStatic
    external fun nativeSetAutoSwitch(json: String): Int

    @JvmStatic
    private external fun nativeProbeLiveness(timeoutMs: Int): Int

    /**
     * Hands the tun fd for session [seq] to the core. When the core doesn't accept it,
     * the fd is closed here.
     */
    fun tunReadySeq(seq: Long, fd: Int = -1): Int {
        // Here -1 means "not loaded" and -2 means the call threw. Any non-zero rc, including these
        // two, leads to the close below.
        val rc = if (!ensureLoaded()) -1 else try {
            nativeTunReadySeq(seq, fd)
        } catch (e: Throwable) {
            Log.w(TAG, "tunReadySeq unavailable: ${e.message}")
            -2
        }
        // On success (rc 0) the core keeps the fd. On failure it is closed here so it does not
        // leak. For example, rc=-2 with fd=42 closes 42. With the default fd of -1, nothing is
        // closed.
        if (rc != 0 && fd >= 0) {
            try {
                // adoptFd takes ownership of the raw fd so that close releases it. Errors from
                // close are swallowed, so this method only reports rc.
                ParcelFileDescriptor.adoptFd(fd).close()
            } catch (e: Throwable) {
            }
        }
        return rc
    }

    // ---- callbacks from native code ------------------------------------------

    @JvmStatic
    fun platformProtect(fd: Int): Boolean {
        // There is no try here. An exception from protect or bindFd goes back into the native
        // caller, unlike most other platform callbacks.
        val svc = ElleRelService.instance
        if (svc == null) {
            Log.e(TAG, "platformProtect: service null")
            return false
        }
        // As in platformDecoyProtect, bindFd runs only after protect succeeds, and the result is
        // logged for every fd.
        val ok = svc.protect(fd) && RouterUpstream.bindFd(fd)
        Log.i(TAG, "protect(fd=$fd) -> $ok")
        return ok
    }

    @JvmStatic
    fun platformOpenTun(vip: String, prefix: Int, mtu: Int, dnsCsv: String, serverIp: String): Int {
        // Returns -1 when there is no service or when opening throws. Otherwise it returns
        // whatever openTunFromNative returns.
        val svc = ElleRelService.instance
        if (svc == null) {
            Log.e(TAG, "platformOpenTun: service null")
            return -1
        }
        return try {
            svc.openTunFromNative(vip, prefix, mtu, dnsCsv, serverIp)
        } catch (e: Throwable) {
            Log.e(TAG, "platformOpenTun failed", e)
            -1
        }
    }

    @JvmStatic
    fun platformCloseTun() {
        try {
            // Does nothing when no service instance exists. Failures are only logged, so the
            // native caller never sees an exception.
            ElleRelService.instance?.onNativeSessionClosed()
        } catch (e: Throwable) {
            Log.w(TAG, "platformCloseTun: ${e.message}")
        }
    }

    @JvmStatic
    fun platformWaitUplinkReady(): Int {
        // Same convention as platformOpenTun: -1 for no service or an exception, otherwise the
        // service's own result.
        val svc = ElleRelService.instance
        if (svc == null) {
            Log.e(TAG, "platformWaitUplinkReady: service null")
            return -1
        }
        return try {
            svc.waitUplinkReadyFromNative()
        } catch (e: Throwable) {
            Log.e(TAG, "platformWaitUplinkReady failed", e)
            -1
        }
    }

    // ---- domain rules / ownership ---------------------------------------------

    fun domainRulesNew(profileJson: String?): Long {
        // 0L means no handle was created. Each non-zero handle belongs to the caller until it is
        // passed to domainRulesFree.
        if (!ensureLoaded()) return 0L
        return nativeDomainRulesNewFromProfile(profileJson)
    }

    fun domainRulesFree(handle: Long) {
        // Ignores 0L and does nothing while the library is not loaded. No record of freed handles
        // is kept, so passing the same value twice sends it to native code twice.
        if (handle != 0L && available) nativeDomainRulesFree(handle)
    }

    fun ownershipNew(capsJson: String?): Long {
        if (!ensureLoaded()) return 0L
        return nativeOwnershipNew(capsJson)
    }

    fun ownershipNewExplicit(capacity: Int, idleDays: Int): Long {
        if (!ensureLoaded()) return 0L
        return nativeOwnershipNewExplicit(capacity, idleDays)
    }

    fun ownershipFree(handle: Long) {
        if (handle != 0L && available) nativeOwnershipFree(handle)
    }

    fun ownershipRestore(handle: Long, blob: ByteArray?): Int {
        // The blob may be null and is passed on unchanged. The wrapper only rejects a zero handle
        // or an unloaded library, returning -1.
        if (available && handle != 0L) return nativeOwnershipRestore(handle, blob)
        return -1
    }

    fun ownershipSnapshot(handle: Long): ByteArray? {
        if (available && handle != 0L) return nativeOwnershipSnapshot(handle)
        return null
    }

    fun ownershipIsDirty(handle: Long): Int {
        if (available && handle != 0L) return nativeOwnershipIsDirty(handle)
        return -1
    }

    fun ownershipMarkClean(handle: Long): Int {
        if (available && handle != 0L) return nativeOwnershipMarkClean(handle)
        return -1
    }

    fun ownershipLen(handle: Long): Int {
        if (available && handle != 0L) return nativeOwnershipLen(handle)
        return -1
    }

    fun ownershipObserveDomestic(ownership: Long, rules: Long, host: String, today: Int): Int {
        // Checks only that the library is loaded, without loading it. The ownership and rules
        // handles go to native code unchecked, even when they are 0L.
        if (!available) return -1
        return nativeOwnershipObserveDomestic(ownership, rules, host, today)
    }

    fun ownershipObserveForeign(ownership: Long, rules: Long, host: String, today: Int): Int {
        if (!available) return -1
        return nativeOwnershipObserveForeign(ownership, rules, host, today)
    }

    fun domainPlan(rules: Long, ownership: Long, name: String, today: Int): Int {
        // Requires a non-zero rules handle. The ownership handle is passed on as given, so 0L
        // reaches native code.
        if (available && rules != 0L) return nativeDomainPlan(rules, ownership, name, today)
        return -1
    }

    fun domainRegistrable(name: String): String {
        if (!ensureLoaded()) return ""
        // A null from native code is turned into "", so callers cannot tell "no registrable part"
        // from "library not loaded".
        return nativeDomainRegistrable(name) ?: ""
    }

    fun decisionAfterCacheMiss(code: Int): Int {
        // Without the library, the input code is returned unchanged, as if native code had made no
        // decision.
        if (!ensureLoaded()) return code
        return nativeDecisionAfterCacheMiss(code)
    }

    fun isDomesticAnswer(rules: Long, dnsMsg: ByteArray?): Int {
        // The rules handle is not checked here. Only a null message or a missing library gives -1.
        if (ensureLoaded() && dnsMsg != null) return nativeIsDomesticAnswer(rules, dnsMsg)
        return -1
    }

    fun chinaIpv4Contains(beIp: Int): Int {
        // Returns 0 rather than -1 when the library is missing, so callers read "not contained".
        if (!ensureLoaded()) return 0
        return nativeChinaIpv4Contains(beIp)
    }

    fun ipRangesFromJson(json: ByteArray?, statusOut: IntArray?): Long {
        // statusOut is an optional out-array filled by native code. The method returns 0L when the
        // library is missing or json is null.
        if (ensureLoaded() && json != null) return nativeIpRangesFromJson(json, statusOut)
        return 0L
    }

    fun ipRangesFree(handle: Long) {
        if (handle != 0L && available) nativeIpRangesFree(handle)
    }

    fun ipRangesCountry(handle: Long): String? {
        if (available && handle != 0L) return nativeIpRangesCountry(handle)
        return null
    }

    fun ipRangesVersion(handle: Long): Long {
        if (available && handle != 0L) return nativeIpRangesVersion(handle)
        return 0L
    }

    fun domainRulesCountry(handle: Long): String? {
        if (available && handle != 0L) return nativeDomainRulesCountry(handle)
        return null
    }

    fun domainRulesIpRangesVersion(handle: Long): Long {
        if (available && handle != 0L) return nativeDomainRulesIpRangesVersion(handle)
        return 0L
    }

    fun domainRulesSetIpRanges(rules: Long, ranges: Long): Int {
        if (available && rules != 0L) return nativeDomainRulesSetIpRanges(rules, ranges)
        return -1
    }

    fun isDomesticAnswerV2(rules: Long, ranges: Long, v4: IntArray?, v6: ByteArray?, cnameTail: String?): Int {
        // Unlike the first version, this one passes every argument through unchecked, including 0L
        // handles and null arrays.
        if (!ensureLoaded()) return -1
        return nativeIsDomesticAnswerV2(rules, ranges, v4, v6, cnameTail)
    }

    fun ownershipSetRegion(ownership: Long, country: String, ipRangesVersion: Long): Int {
        if (available && ownership != 0L) return nativeOwnershipSetRegion(ownership, country, ipRangesVersion)
        return -1
    }

    fun ownershipRestoreWithRules(ownership: Long, rules: Long, blob: ByteArray?): Int {
        // All three inputs must be present, and the blob must be non-null, because the native
        // signature takes a non-null array.
        if (available && ownership != 0L && rules != 0L && blob != null) {
            return nativeOwnershipRestoreWithRules(ownership, rules, blob)
        }
        return -1
    }

    // ---- CNAME tracking --------------------------------------------------------

    fun cnameNew(capacity: Int): Long {
        if (!ensureLoaded()) return 0L
        return nativeCnameNew(capacity)
    }

    fun cnameFree(handle: Long) {
        if (handle != 0L && available) nativeCnameFree(handle)
    }

    fun cnameRecordChain(
        cname: Long,
        rules: Long,
        ownership: Long,
        name: String,
        targets: Array<String>,
        ttlSecs: Int,
        nowUnix: Long,
        today: Int,
    ): Int {
        // Both the cname and rules handles must be non-zero. The ownership handle may be 0L and is
        // passed on as given.
        if (available && cname != 0L && rules != 0L) {
            return nativeCnameRecordChain(cname, rules, ownership, name, targets, ttlSecs, nowUnix, today)
        }
        return -1
    }

    fun domainPlanWithCname(rules: Long, ownership: Long, cname: Long, name: String, today: Int, nowUnix: Long): Int {
        // Only rules is required. The ownership and cname handles are passed on as given.
        if (available && rules != 0L) {
            return nativeDomainPlanWithCname(rules, ownership, cname, name, today, nowUnix)
        }
        return -1
    }

    // ---- DNS cache ---------------------------------------------------------------

    fun dnsCacheNew(maxEntries: Int, maxMsgBytes: Int): Long {
        // Like the other constructors, this returns 0L when the library cannot be loaded. The
        // cache handle is then owned by the caller until dnsCacheFree.
        if (!ensureLoaded()) return 0L
        return nativeDnsCacheNew(maxEntries, maxMsgBytes)
    }

    fun dnsCacheFree(handle: Long) {
        if (handle != 0L && available) nativeDnsCacheFree(handle)
    }

    fun dnsCacheSetRefreshPaused(handle: Long, paused: Boolean) {
        // Booleans become 1 or 0. When the handle is 0 or the library is not loaded, the call does
        // nothing.
        if (handle != 0L && available) nativeDnsCacheSetRefreshPaused(handle, if (paused) 1 else 0)
    }

    fun dnsCacheSetCallerDrivenRefresh(handle: Long, on: Boolean) {
        if (handle != 0L && available) nativeDnsCacheSetCallerDrivenRefresh(handle, if (on) 1 else 0)
    }

    fun dnsCacheAnswer(handle: Long, query: ByteArray, nowUnix: Long, meta: IntArray): ByteArray? {
        // meta is an out-array that native code fills next to the returned message. The method
        // returns null when there is no answer or no library.
        if (available && handle != 0L) return nativeDnsCacheAnswer(handle, query, nowUnix, meta)
        return null
    }

    fun dnsCacheStore(handle: Long, msg: ByteArray, source: Int, nowUnix: Long, refreshOut: IntArray?): Int {
        // refreshOut is an optional out-array. source is a kind code such as DNS_SOURCE_TUNNEL.
        if (available && handle != 0L) return nativeDnsCacheStore(handle, msg, source, nowUnix, refreshOut)
        return -1
    }

    fun dnsCacheNoteRefreshSent(handle: Long, query: ByteArray, nowUnix: Long): Int {
        if (available && handle != 0L) return nativeDnsCacheNoteRefreshSent(handle, query, nowUnix)
        return -1
    }

    fun dnsCacheClassifyDownlink(handle: Long, pkt: ByteArray): Int {
        if (available && handle != 0L) return nativeDnsCacheClassifyDownlink(handle, pkt)
        return -1
    }

    fun dnsClassifyDownlink(pkt: ByteArray?): Int {
        // Unlike dnsCacheClassifyDownlink, this needs no cache handle. It returns -1 for a null
        // packet or an unloaded library.
        if (available && pkt != null) return nativeDnsClassifyDownlink(pkt)
        return -1
    }

    fun dnsSetRefreshPaused(paused: Boolean) {
        if (!available) return
        // Only checks available, so calling this never loads the library.
        nativeDnsSetRefreshPaused(if (paused) 1 else 0)
    }

    fun dnsSetCallerDrivenRefresh(on: Boolean) {
        if (!available) return
        nativeDnsSetCallerDrivenRefresh(if (on) 1 else 0)
    }

    // ---- packet channel ----------------------------------------------------------

    @Throws(IOException::class)
    fun disarmPacketChannel() {
        // Does nothing when no transport is current. An IOException from close reaches the caller,
        // as the @Throws declares.
        AndroidPacketTransport.current?.close()
    }

    /**
     * Returns false both when there is no current transport and when send does not return true.
     */
    fun feedUplink(packet: ByteArray): Boolean =
        AndroidPacketTransport.current?.send(packet) == true

    /** Called from native code with a downlink packet; never throws. */
    @JvmStatic
    fun onDownlinkPacket(packet: ByteArray) {
        try {
            // Does nothing without a service instance. Every Throwable is caught so that nothing
            // propagates back into the native thread.
            ElleRelService.instance?.onDownlinkFromNative(packet)
        } catch (e: Throwable) {
            Log.w(TAG, "downlink: ${e.message}")
        }
    }

    // ---- fallback DNS / tunnel mode ------------------------------------------------

    /** Runs [block]; returns [fallback] when the exports are missing or the call fails. */
    private inline fun <T> fdns(fallback: T, block: () -> T): T {
        // Inlined, so the native call inside block runs within this try. Once fdnsMissing is set,
        // every wrapper that uses fdns returns its fallback without calling native code.
        if (fdnsMissing || !ensureLoaded()) return fallback
        return try {
            block()
        } catch (e: UnsatisfiedLinkError) {
            // A missing export sets a flag that nothing in this object clears, so the remaining
            // fallback DNS and tunnel-mode calls are skipped for the rest of the process.
            fdnsMissing = true
            Log.w(TAG, "fallback_dns/tunnel_mode not in this .so: ${e.message}")
            fallback
        } catch (e: Throwable) {
            Log.w(TAG, "fallback_dns/tunnel_mode native call failed: ${e.message}")
            fallback
        }
    }

    /** Runs [block]; returns null when the exports are missing or the call fails. */
    private inline fun <T> fdnsExcl(block: () -> T): T? {
        // Uses its own flag, so a library without is_excluded or probe_domain still serves the
        // other fallback DNS calls through fdns.
        if (fdnsExclMissing || !ensureLoaded()) return null
        return try {
            block()
        } catch (e: UnsatisfiedLinkError) {
            fdnsExclMissing = true
            Log.w(TAG, "fallback_dns is_excluded/probe_domain not in this .so: ${e.message}")
            null
        } catch (e: Throwable) {
            Log.w(TAG, "fallback_dns is_excluded/probe_domain failed: ${e.message}")
            null
        }
    }

    fun fallbackDnsIsExcluded(ip: String): Int? = fdnsExcl { nativeFallbackDnsIsExcluded(ip) }

    /**
     * Wraps the domain in Result.success. null means the exports are missing or the call failed,
     * and this code never produces a failed Result.
     */
    fun fallbackDnsProbeDomain(cc: String): Result<String>? =
        fdnsExcl { Result.success(nativeFallbackDnsProbeDomain(cc)) }

    /**
     * The getter returns null when unavailable. The setter ignores null, and it discards the
     * native rc and the -1 fallback, so a failed set goes unreported.
     */
    var tunnelMode: String?
        get() = fdns<String?>(null) { nativeGetTunnelMode() }
        set(mode) { if (mode != null) fdns(-1) { nativeSetTunnelMode(mode) } }

    /**
     * true only when native code returns 1. null means the check itself could not run.
     */
    fun isRestrictedRegion(cc: String): Boolean? = fdns<Boolean?>(null) { nativeIsRestrictedRegion(cc) == 1 }

    fun defaultTunnelModeForRegion(cc: String): String? =
        fdns<String?>(null) { nativeDefaultTunnelModeForRegion(cc) }

    fun fallbackDnsSetCountry(cc: String): Int = fdns(-1) { nativeFallbackDnsSetCountry(cc) }

    fun fallbackDnsSetTunnelDns(csv: String): Int = fdns(-1) { nativeFallbackDnsSetTunnelDns(csv) }

    fun fallbackDnsSetNetwork(key: String, dnsCsv: String): Int =
        fdns(-1) { nativeFallbackDnsSetNetwork(key, dnsCsv) }

    fun fallbackDnsReport(kind: Int, answersCsv: String): Int =
        fdns(-1) { nativeFallbackDnsReport(kind, answersCsv) }

    fun fallbackDnsReportProbe(kind: Int, answersCsv: String): Int =
        fdns(-1) { nativeFallbackDnsReportProbe(kind, answersCsv) }

    /**
     * The fallback is false, so "don't probe" and "could not ask" look the same to the caller.
     */
    fun fallbackDnsShouldProbe(): Boolean = fdns(false) { nativeFallbackDnsShouldProbe() == 1 }

    fun fallbackDnsResolversJson(): String? = fdns<String?>(null) { nativeFallbackDnsResolversJson() }

    fun fallbackDnsApplyTable(json: String): Int = fdns(-1) { nativeFallbackDnsApplyTable(json) }

    /**
     * A snapshot and restore pair: the JSON from fallbackDnsSnapshot can later be given to
     * fallbackDnsRestore. null or -1 means the exports are unavailable.
     */
    fun fallbackDnsSnapshot(): String? = fdns<String?>(null) { nativeFallbackDnsSnapshot() }

    fun fallbackDnsRestore(json: String): Int = fdns(-1) { nativeFallbackDnsRestore(json) }

    // ---- remaining native bridges ----------------------------------------------------

    @JvmStatic
    private external fun nativeChinaIpv4Contains(beIp: Int): Int

    @JvmStatic
    private external fun nativeCnameFree(handle: Long)

    @JvmStatic
    private external fun nativeCnameNew(capacity: Int): Long

    @JvmStatic
    private external fun nativeCnameRecordChain(
        cname: Long,
        rules: Long,
        ownership: Long,
        name: String,
        targets: Array<String>,
        ttlSecs: Int,
        nowUnix: Long,
        today: Int,
    ): Int

    @JvmStatic
    private external fun nativeDecisionAfterCacheMiss(code: Int): Int

    /**
     * Public, like the fallback DNS externals below. Calling them directly skips fdns, so a
     * missing symbol throws UnsatisfiedLinkError at the caller.
     */
    @JvmStatic
    external fun nativeDefaultTunnelModeForRegion(cc: String): String?

    @JvmStatic
    private external fun nativeDnsCacheAnswer(handle: Long, query: ByteArray, nowUnix: Long, meta: IntArray): ByteArray?

    @JvmStatic
    private external fun nativeDnsCacheClassifyDownlink(handle: Long, pkt: ByteArray): Int

    @JvmStatic
    private external fun nativeDnsCacheFree(handle: Long)

    @JvmStatic
    private external fun nativeDnsCacheNew(maxEntries: Int, maxMsgBytes: Int): Long

    @JvmStatic
    private external fun nativeDnsCacheNoteRefreshSent(handle: Long, query: ByteArray, nowUnix: Long): Int

    @JvmStatic
    private external fun nativeDnsCacheSetCallerDrivenRefresh(handle: Long, on: Int)

    @JvmStatic
    private external fun nativeDnsCacheSetRefreshPaused(handle: Long, paused: Int)

    @JvmStatic
    private external fun nativeDnsCacheStore(
        handle: Long,
        msg: ByteArray,
        source: Int,
        nowUnix: Long,
        refreshOut: IntArray?,
    ): Int

    @JvmStatic
    private external fun nativeDnsClassifyDownlink(pkt: ByteArray): Int

    @JvmStatic
    private external fun nativeDnsSetCallerDrivenRefresh(on: Int)

    @JvmStatic
    private external fun nativeDnsSetRefreshPaused(paused: Int)

    @JvmStatic
    private external fun nativeDomainPlan(rules: Long, ownership: Long, name: String, today: Int): Int

    @JvmStatic
    private external fun nativeDomainPlanWithCname(
        rules: Long,
        ownership: Long,
        cname: Long,
        name: String,
        today: Int,
        nowUnix: Long,
    ): Int

    @JvmStatic
    private external fun nativeDomainRegistrable(name: String): String?

    @JvmStatic
    private external fun nativeDomainRulesCountry(handle: Long): String?

    @JvmStatic
    private external fun nativeDomainRulesFree(handle: Long)

    @JvmStatic
    private external fun nativeDomainRulesIpRangesVersion(handle: Long): Long

    @JvmStatic
    private external fun nativeDomainRulesNewFromProfile(profileJson: String?): Long

    @JvmStatic
    private external fun nativeDomainRulesSetIpRanges(rules: Long, ranges: Long): Int

    @JvmStatic
    external fun nativeFallbackDnsApplyTable(json: String): Int

    @JvmStatic
    external fun nativeFallbackDnsIsExcluded(ip: String): Int

    @JvmStatic
    external fun nativeFallbackDnsProbeDomain(cc: String): String

    @JvmStatic
    external fun nativeFallbackDnsReport(kind: Int, csv: String): Int

    @JvmStatic
    external fun nativeFallbackDnsReportProbe(kind: Int, csv: String): Int

    @JvmStatic
    external fun nativeFallbackDnsResolversJson(): String?

    @JvmStatic
    external fun nativeFallbackDnsRestore(json: String): Int

    @JvmStatic
    external fun nativeFallbackDnsSetCountry(cc: String): Int

    @JvmStatic
    external fun nativeFallbackDnsSetNetwork(key: String, csv: String): Int

    @JvmStatic
    external fun nativeFallbackDnsSetTunnelDns(csv: String): Int

    @JvmStatic
    external fun nativeFallbackDnsShouldProbe(): Int

    @JvmStatic
    external fun nativeFallbackDnsSnapshot(): String?

    @JvmStatic
    external fun nativeGetTunnelMode(): String?

    @JvmStatic
    private external fun nativeIpRangesCountry(handle: Long): String?

    @JvmStatic
    private external fun nativeIpRangesFree(handle: Long)

    /**
     * Takes a non-null array. ipRangesFromJson filters out null json before calling.
     */
    @JvmStatic
    private external fun nativeIpRangesFromJson(json: ByteArray, statusOut: IntArray?): Long

    @JvmStatic
    private external fun nativeIpRangesVersion(handle: Long): Long

    @JvmStatic
    private external fun nativeIsDomesticAnswer(rules: Long, dnsMsg: ByteArray): Int

    @JvmStatic
    private external fun nativeIsDomesticAnswerV2(
        rules: Long,
        ranges: Long,
        v4: IntArray?,
        v6: ByteArray?,
        cnameTail: String?,
    ): Int

    /**
     * Public. The fdns-wrapped isRestrictedRegion is the form that handles a missing export.
     */
    @JvmStatic
    external fun nativeIsRestrictedRegion(cc: String): Int

    @JvmStatic
    private external fun nativeOwnershipFree(handle: Long)

    @JvmStatic
    private external fun nativeOwnershipIsDirty(handle: Long): Int

    @JvmStatic
    private external fun nativeOwnershipLen(handle: Long): Int

    @JvmStatic
    private external fun nativeOwnershipMarkClean(handle: Long): Int

    @JvmStatic
    private external fun nativeOwnershipNew(capsJson: String?): Long

    @JvmStatic
    private external fun nativeOwnershipNewExplicit(capacity: Int, idleDays: Int): Long

    @JvmStatic
    private external fun nativeOwnershipObserveDomestic(ownership: Long, rules: Long, host: String, today: Int): Int

    @JvmStatic
    private external fun nativeOwnershipObserveForeign(ownership: Long, rules: Long, host: String, today: Int): Int

    @JvmStatic
    private external fun nativeOwnershipRestore(handle: Long, blob: ByteArray?): Int

    @JvmStatic
    private external fun nativeOwnershipRestoreWithRules(ownership: Long, rules: Long, blob: ByteArray): Int

    @JvmStatic
    private external fun nativeOwnershipSetRegion(ownership: Long, country: String, ipRangesVersion: Long): Int

    /**
     * May return null, which ownershipSnapshot passes on unchanged. It also returns null when the
     * handle is 0L or the library is not loaded.
     */
    @JvmStatic
    private external fun nativeOwnershipSnapshot(handle: Long): ByteArray?

    @JvmStatic
    external fun nativeSetTunnelMode(mode: String): Int
}
