/*
 * Runs as its own process: it reads the current SoftApConfiguration from the wifi binder, then
 * copies it through its Builder with the new shutdown values. It writes the result back under the
 * shell package name, all by reflection. Exit status 2 means bad arguments, and 1 means no
 * service, a rejection or an exception. A normal return means the values were set or were already
 * unchanged.
 */
package com.ellerel.app.mifi

import android.os.IBinder
import kotlin.system.exitProcess

// Standalone tool: sets the SoftAP auto-shutdown timeout and enabled flag
// through IWifiManager. Args: <timeout-ms> <1|0>. Any failure prints an
// error line and exits with status 1.
object SoftApShutdownTool {
    @JvmStatic
    fun main(args: Array<String>) {
        val timeoutMs = args.getOrNull(0)?.toLongOrNull()
        val enable = when (args.getOrNull(1)) { "1" -> true; "0" -> false; else -> null }
        // A timeout of 0 or below is refused along with a missing or non-numeric argument.
        if (timeoutMs == null || timeoutMs <= 0L || enable == null) { println("ellerel-softap-idle: usage"); exitProcess(2) }
        // Reflected calls wrap their exceptions in InvocationTargetException, so the catch reports
        // the cause when one exists.
        try {
            val ref = Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java).invoke(null, "wifi")
                ?: run { println("ellerel-softap-idle: no-wifi-service"); exitProcess(1) }
            val mgr = Class.forName("android.net.wifi.IWifiManager\$Stub").getMethod("asInterface", IBinder::class.java).invoke(null, ref)
            val scCls = Class.forName("android.net.wifi.SoftApConfiguration")
            val cur = mgr.javaClass.getMethod("getSoftApConfiguration").invoke(mgr)
            val was = scCls.getMethod("getShutdownTimeoutMillis").invoke(cur) as Long
            val wasAuto = scCls.getMethod("isAutoShutdownEnabled").invoke(cur) as Boolean
            // When both values already match, the tool returns without writing anything.
            if (was == timeoutMs && wasAuto == enable) { println("ellerel-softap-idle: unchanged timeout=$timeoutMs enabled=$enable"); return }
            // Seeding the Builder with cur keeps every other field of the current configuration.
            val b = Class.forName("android.net.wifi.SoftApConfiguration\$Builder").getConstructor(scCls).newInstance(cur)
            val bc = Class.forName("android.net.wifi.SoftApConfiguration\$Builder")
            bc.getMethod("setShutdownTimeoutMillis", Long::class.javaPrimitiveType).invoke(b, timeoutMs)
            bc.getMethod("setAutoShutdownEnabled", Boolean::class.javaPrimitiveType).invoke(b, enable)
            val ok = mgr.javaClass.getMethod("setSoftApConfiguration", scCls, String::class.java).invoke(mgr, bc.getMethod("build").invoke(b), "com.android.shell") as Boolean
            println("ellerel-softap-idle: ${if (ok) "set" else "rejected"} timeout=$timeoutMs enabled=$enable was=$was/$wasAuto")
            if (!ok) exitProcess(1)
        } catch (e: Throwable) { println("ellerel-softap-idle: error ${(e.cause ?: e).javaClass.simpleName}: ${(e.cause ?: e).message}"); exitProcess(1) }
    }
}
