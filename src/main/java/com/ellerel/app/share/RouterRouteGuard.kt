package com.ellerel.app.share

import android.os.Process
import android.os.SystemClock
import com.ellerel.app.model.FeatureFlags

object RouterRouteGuard {
    /**
     * Root script that refreshes the router DNS uid and IPv4-only hook when
     * present, and writes a route lease with this process's pid, start time
     * and the current uptime in seconds.
     */
    fun heartbeat(): String {
        // Returns an empty script when the feature is off.
        if (!FeatureFlags.mifiEnabled) return ""
        val pid = Process.myPid()
        // Uptime is in whole seconds, for example 3_600_500 ms gives 3600. The lease is written to
        // a .new file and moved into place, so readers never see a partial lease.
        val uptimeSeconds = SystemClock.elapsedRealtime() / 1000
        // awk reads the start time from the process's own /proc stat.
        return """
            if [ -d /data/local/dawnvpn-root ]; then
              if [ -f /data/adb/dawnvpn/ipv4-only.sh ]; then
                printf '%s\n' '${Process.myUid()}' > /data/adb/dawnvpn/router-dns.uid.new
                mv /data/adb/dawnvpn/router-dns.uid.new /data/adb/dawnvpn/router-dns.uid
                touch /data/adb/dawnvpn/ipv4-only.enabled
                /system/bin/sh /data/adb/dawnvpn/ipv4-only.sh apply
              fi
              start=${'$'}(awk '{print ${'$'}22}' /proc/$pid/stat)
              umask 077
              printf '%s %s %s\n' '$pid' "${'$'}start" '$uptimeSeconds' > /data/local/dawnvpn-root/route-lease.new
              mv /data/local/dawnvpn-root/route-lease.new /data/local/dawnvpn-root/route-lease
            fi
        """.trimIndent() + "\n"
    }
}
