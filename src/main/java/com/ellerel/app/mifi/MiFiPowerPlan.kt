package com.ellerel.app.mifi

/**
 * Muc cong suat Wi-Fi (vendor wifipa) va quy tac tu tat khi AP roi viec.
 */
object MiFiPowerPlan {

    /**
     * vendorLevel is the value passed to -wifipa= and expected back in WIFIPA_PROP.
     */
    enum class WifiPower(val key: String, val vendorLevel: Int) {
        SAVING("saving", 1),
        STANDARD("standard", 2),
        MAX("max", 3);

        companion object {
            val DEFAULT = STANDARD
            /**
             * Accepts the key or the vendor level, trimmed and case-insensitive: " Standard " and
             * "2" both give STANDARD. Anything else gives null, whereas fromProp falls back to
             * MAX.
             */
            fun parse(raw: String?): WifiPower? {
                val t = raw?.trim()?.lowercase() ?: return null
                return entries.firstOrNull { it.key == t || it.vendorLevel.toString() == t }
            }

            /** Doc prop persist hien tai → map ve preset (1/2/3; khac → max). */
            fun fromProp(raw: String?): WifiPower = when (raw?.trim()) {
                "1" -> SAVING
                "2" -> STANDARD
                else -> MAX
            }
        }
    }

    /** Property persist luu muc wifipa. */
    const val WIFIPA_PROP = "persist.sys.wifipa.level"

    /**
     * Script root CO DOI CHIEU xac thuc: dat muc → doc prop → tat/bat AP
     * → poll ap0 → fail neu prop khong khop.
     */
    fun wifiPowerScript(level: WifiPower): String = """
        set +e
        [ -x /system/bin/ktecmdexec ] || { echo ellerel-wifipa: no-ktecmdexec; exit 2; }
        /system/bin/ktecmdexec -wifipa=${level.vendorLevel}
        now=${'$'}(getprop $WIFIPA_PROP)
        [ "${'$'}now" = "${level.vendorLevel}" ] || { echo ellerel-wifipa: prop-mismatch ${'$'}now; exit 1; }
        cmd wifi stop-softap >/dev/null 2>&1
        sleep 2
        cmd connectivity tether start wifi >/dev/null 2>&1
        cmd connectivity start-tethering wifi >/dev/null 2>&1
        i=0
        while [ ${'$'}i -lt 20 ]; do
          [ -d /sys/class/net/ap0 ] && { echo ellerel-wifipa: applied; exit 0; }
          sleep 1; i=${'$'}((i+1))
        done
        echo ellerel-wifipa: applied-no-ap0
        exit 0
    """.trimIndent()

    // --- Auto-shutdown ---
    const val IDLE_SHUTDOWN_MS = 10L * 60L * 1000L   // AP roi viec >= nguong
    /**
     * The effective idle threshold is 600,000 − 60,000 = 540,000 ms (9 minutes) without clients.
     */
    const val IDLE_SLACK_MS = 60L * 1000L            // tru khoi IDLE_SHUTDOWN_MS khi so nguong
    const val AP_WAIT_MS = 45_000L
    const val USER_CHANGE_GRACE_MS = 90_000L         // khong tat ngay sau khi nguoi dung thay doi

    /**
     * Every condition must hold. The battery state must be known and true, so null never shuts
     * down. The AP must have been up before and be down now, idle past the slackened threshold,
     * with the user-change grace elapsed.
     */
    fun isIdleShutdown(
        onBattery: Boolean?, apWasUp: Boolean, apUpNow: Boolean,
        msSinceLastClient: Long, msSinceUserChange: Long,
    ): Boolean =
        onBattery == true && apWasUp && !apUpNow &&
            msSinceLastClient >= IDLE_SHUTDOWN_MS - IDLE_SLACK_MS &&
            msSinceUserChange >= USER_CHANGE_GRACE_MS

    /** Chi tu tat khi biet chac khong cam sac. */
    fun autoShutdownEnabled(plugged: Boolean?): Boolean = plugged == false

    /**
     * Wake = key power UP (CUSTOM_KEY_PRESS) hoac SCREEN_ON.
     */
    fun isWakeEvent(action: String?, keyCode: Int, status: String?): Boolean = when {
        // Only the power key's release counts. The press and other keys are ignored.
        action == ACTION_CUSTOM_KEY ->
            keyCode == KEYCODE_POWER && status.equals("up", ignoreCase = true)
        action == ACTION_SCREEN_ON -> true
        else -> false
    }

    /** Lenh shell chay SoftApShutdownTool. */
    fun softApToolCommand(apkPath: String, timeoutMs: Long, enabled: Boolean): String =
        "CLASSPATH=${DawnMiFiSoftAp.shQuote(apkPath)} " +
            "/system/bin/app_process /system/bin com.ellerel.app.mifi.SoftApShutdownTool " +
            "$timeoutMs ${if (enabled) 1 else 0}"

    const val KTECMDEXEC = "/system/bin/ktecmdexec"
    const val ACTION_CUSTOM_KEY = "cn.kte.mifi.CUSTOM_KEY_PRESS"
    const val ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON"
    const val KEYCODE_POWER = 26
}
