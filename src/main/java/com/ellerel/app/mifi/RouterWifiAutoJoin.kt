/*
 * Switches Wi-Fi auto-join on or off, both globally and for each saved network. apply lists the
 * saved networks through the root shell, then relaunches this class as root via app_process,
 * passing the flag and sorted, de-duplicated ids. main applies them through IWifiManager by
 * reflection. Only the child's printed success line counts as success, and the applied/appliedAt
 * pair throttles repeats.
 */
package com.ellerel.app.mifi

import android.content.Context
import android.os.IBinder
import android.os.SystemClock
import com.ellerel.app.core.ConnectionJournal
import com.ellerel.app.share.RootShell
import kotlin.system.exitProcess
import org.json.JSONObject

object RouterWifiAutoJoin {
    /**
     * Null until the first successful run, so the first success always writes an enabled or
     * disabled journal event.
     */
    private var applied: Boolean? = null
    private var appliedAt = 0L

    @Synchronized
    fun apply(context: Context, enabled: Boolean, force: Boolean = false): Boolean {
        // For example, if true was applied at 100000 ms elapsed, a call with true at 120000
        // returns true without running anything, while force or a call at 130000 reruns it.
        if (!force && applied == enabled && SystemClock.elapsedRealtime() - appliedAt < 30_000L) return true
        val saved = RootShell.exec("cmd wifi list-networks", 8_000)
        if (!saved.ok) return false
        val ids = DawnMiFiWifi.parseSavedNetworks(saved.output).map { it.id }.distinct().sorted()
        // Carry the runtime environment into the root shell for app_process.
        val exports = listOf("ANDROID_ROOT", "ANDROID_DATA", "ANDROID_ART_ROOT", "ANDROID_I18N_ROOT", "ANDROID_TZDATA_ROOT", "BOOTCLASSPATH", "DEX2OATBOOTCLASSPATH")
            .mapNotNull { name -> System.getenv(name)?.let { "export $name=${DawnMiFiSoftAp.shQuote(it)}" } }.joinToString("\n")
        val script = buildString {
            append(exports)
            append("\nCLASSPATH=${DawnMiFiSoftAp.shQuote(context.applicationInfo.sourceDir)} ")
            append("app_process /system/bin com.ellerel.app.mifi.RouterWifiAutoJoin $enabled ${ids.joinToString(" ")}")
        }
        val result = RootShell.exec(script, 8_000)
        val ok = result.ok && result.output.contains("router-wifi-autojoin: applied")
        if (ok) {
            if (applied != enabled) ConnectionJournal.event("wifi_autojoin", if (enabled) "enabled" else "disabled",
                JSONObject().put("enabled", enabled).put("saved_network_count", ids.size))
            applied = enabled
            appliedAt = SystemClock.elapsedRealtime()
        } else {
            ConnectionJournal.event("wifi_autojoin", "apply_failed", JSONObject().put("enabled", enabled))
        }
        return ok
    }

    @JvmStatic
    fun main(args: Array<String>) { try {
        // Ids after args[0] must be numeric; a bad id throws inside the loop after the global flag
        // and the earlier ids were already changed, and the process then exits with 1.
        check(android.os.Process.myUid() == 0); require(args.isNotEmpty() && args[0] in setOf("true", "false"))
        val enabled = args[0].toBoolean(); val service = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java).invoke(null, Context.WIFI_SERVICE)
        val wifi = Class.forName("android.net.wifi.IWifiManager\$Stub")
            .getMethod("asInterface", IBinder::class.java).invoke(null, service)
        Class.forName("android.net.wifi.IWifiManager")
            .getMethod("allowAutojoinGlobal", Boolean::class.javaPrimitiveType).invoke(wifi, enabled)
        val allow = Class.forName("android.net.wifi.IWifiManager")
            .getMethod("allowAutojoin", Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        for (id in args.drop(1)) allow.invoke(wifi, id.toInt(), enabled)
        println("router-wifi-autojoin: applied")
    } catch (error: Exception) { System.err.println("router-wifi-autojoin: failed ${error.javaClass.simpleName}"); exitProcess(1) } }
}
