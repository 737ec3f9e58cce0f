/*
 * Declares the MiFi operations an implementation supplies, returning strings or an Int paired with
 * a String. Optional parts have defaults: unknown capabilities, no router access, unhandled public
 * auth and web paths, and 404 for management.
 */
package com.ellerel.app.mifi

interface DawnMiFiActions {
    fun statusJson(): String
    /**
     * By default this reports unknown model and firmware with default Features.
     */
    fun capabilitiesJson(): String = DawnMiFiCapabilities.json(
        model = "unknown",
        firmware = "unknown",
        f = DawnMiFiCapabilities.Features(),
    )
    fun wifiStatus(): String
    fun wifiScan(): String
    fun wifiConnect(ssid: String, password: String?, security: String?): Pair<Int, String>
    fun wifiForget(ssid: String): Pair<Int, String>
    fun wifiDisconnect(): Pair<Int, String>
    fun hotspotGet(): String
    fun hotspotConfig(ssid: String, password: String?, band: String?): Pair<Int, String>
    fun settingsGet(): String
    fun settingsSet(autoReconnect: Boolean?, bootAutostart: Boolean?): Pair<Int, String>
    fun configuredToken(): String

    fun reconnect(): Pair<Int, String>

    /**
     * Denies unless overridden.
     */
    fun routerAllowed(): Boolean = false

    /** Returns null when the request isn't handled. */
    fun publicAuth(req: DawnMiFiRequest): DawnMiFiResponse? = null

    /**
     * Without an override, every management request gets 404.
     */
    fun management(req: DawnMiFiRequest): DawnMiFiResponse = DawnMiFiResponse.err(404, "not found")

    /** Verify management password. */
    fun managementPasswordValid(candidate: String?): Boolean

    /** Static web asset for [path], or null. */
    fun web(path: String): DawnMiFiResponse? = null

    fun login(username: String, password: String): Pair<Int, String>
    fun logout(): Pair<Int, String>
}
