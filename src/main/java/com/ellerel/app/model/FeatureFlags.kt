/*
 * Feature switches: most are compile-time constants, while the void VPN, MiFi and hotspot flags
 * are computed on every read from gate checks.
 */
package com.ellerel.app.model

import com.ellerel.app.vpn.VoidVpnGate

object FeatureFlags {
    const val adsEnabled: Boolean = false

    val voidVpnEnabled: Boolean
        get() = VoidVpnGate.allowed()

    const val subscriptionStatusEnabled: Boolean = false
    const val paidSubscriptionEnabled: Boolean = false

    const val exclusiveServersEnabled: Boolean = false

    const val autoConnectSettingEnabled: Boolean = true

    const val smartSplitEnabled: Boolean = true

    val mifiEnabled: Boolean
        get() = MifiGate.allowed()

    /**
     * Hotspot sharing follows the MiFi gate exactly, so it is off whenever MiFi is off.
     */
    val hotspotShareEnabled: Boolean
        get() = mifiEnabled
}
