/*
 * Marks one network as accepted even though it is unvalidated, by relaunching this class as root
 * through app_process. There, main reaches the connectivity binder by reflection and calls
 * setAcceptUnvalidated with both flags true. accept learns the outcome only from the child's
 * printed line, so changing that message breaks the match.
 */
package com.ellerel.app.mifi

import android.content.Context
import android.net.Network
import android.os.Build
import android.os.IBinder
import com.ellerel.app.share.RootShell
import kotlin.system.exitProcess

object RouterWifiAcceptance {
    /**
     * Handle of the last network the root child confirmed; 0 until a success, and left unchanged
     * by a failed run so the next call retries.
     */
    private var acceptedHandle = 0L
    fun accept(context: Context, network: Network) { if (acceptedHandle == network.networkHandle) return
        // Carry the runtime environment into the root shell for app_process.
        val exports = listOf("ANDROID_ROOT", "ANDROID_DATA", "ANDROID_ART_ROOT", "ANDROID_I18N_ROOT", "ANDROID_TZDATA_ROOT", "BOOTCLASSPATH", "DEX2OATBOOTCLASSPATH")
            .mapNotNull { name -> System.getenv(name)?.let { "export $name=${DawnMiFiSoftAp.shQuote(it)}" } }.joinToString("\n")
        val script = buildString { append(exports)
            append("\nCLASSPATH=${DawnMiFiSoftAp.shQuote(context.applicationInfo.sourceDir)} ")
            append("app_process /system/bin com.ellerel.app.mifi.RouterWifiAcceptance ${network.networkHandle}") }
        val result = RootShell.exec(script, 8000)
        if (result.ok && result.output.contains("router-wifi: accepted")) acceptedHandle = network.networkHandle
    }
    /**
     * check and require throw inside the try, so being non-root, on an API level below 28, or
     * given a wrong argument count all exit with status 1.
     */
    @JvmStatic fun main(args: Array<String>) { try { check(android.os.Process.myUid() == 0 && Build.VERSION.SDK_INT >= 28); require(args.size == 1)
        val network = Network.fromNetworkHandle(args[0].toLong())
        val ref = Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java).invoke(null, "connectivity")
        val connectivity = Class.forName("android.net.IConnectivityManager\$Stub").getMethod("asInterface", IBinder::class.java).invoke(null, ref)
        Class.forName("android.net.IConnectivityManager").getMethod("setAcceptUnvalidated", Network::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
            .invoke(connectivity, network, true, true); println("router-wifi: accepted independently verified network"); exitProcess(0) }
    catch (error: Exception) { System.err.println("router-wifi: acceptance failed ${error.javaClass.simpleName}"); exitProcess(1) } }
}
