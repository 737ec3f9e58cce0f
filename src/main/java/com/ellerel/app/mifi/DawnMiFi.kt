package com.ellerel.app.mifi

/**
 * Ports of the Dawn MiFi servers.
 * :18053 — captive DNS UDP.
 */
object DawnMiFi {
    /**
     * CaptiveRules redirects LAN HTTP to CAPTIVE_PORT and DNS to CAPTIVE_DNS_PORT, and accepts all
     * three ports on INPUT.
     */
    const val PORT = 18080
    const val CAPTIVE_PORT = 18081
    const val CAPTIVE_DNS_PORT = 18053
}
