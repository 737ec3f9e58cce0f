/*
 * Stores router-mode settings: a management password kept as a verifier in private shared
 * preferences, several toggles and intervals, and a list of saved Wi-Fi networks kept as JSON in
 * the SecretStore. Password checks read the verifier through a lock-guarded cache and remember the
 * digest of the last accepted password. Password changes write a new verifier and clear that
 * digest. Wi-Fi methods synchronize on the instance, so each save or forget rewrites the whole
 * list.
 */
package com.ellerel.app.mifi

import android.content.Context
import com.ellerel.app.data.SecretStore
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class RouterSettings(context: Context, private val secrets: SecretStore) {
    private val prefs = context.getSharedPreferences("dawn_router", Context.MODE_PRIVATE)
    private val passwordLock = Any()
    /**
     * Both fields are read outside the lock, and verifiedDigest counts only while cachedVerifier
     * is still the same object it was accepted against.
     */
    @Volatile private var cachedVerifier: String? = null
    @Volatile private var verifiedDigest: ByteArray? = null
    /**
     * If no verifier is stored, one for the password admin is encoded and committed. If that
     * commit fails, the result is null and every password check fails.
     */
    private fun verifier(): String? = cachedVerifier ?: synchronized(passwordLock) {
        // This is rechecked inside the lock so two threads cannot both seed the default.
        cachedVerifier?.let { return@synchronized it }
        (prefs.getString("management_password_verifier", null) ?: ManagementPassword.encode("admin").takeIf {
            prefs.edit().putString("management_password_verifier", it).commit()
        })?.also { cachedVerifier = it }
    }
    private fun digest(value: String): ByteArray = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
    fun managementPasswordValid(value: String?): Boolean {
        if (value == null) return false
        val stored = verifier() ?: return false
        val password = digest(value)
        // On this fast path, a SHA-256 match with the last accepted password skips
        // ManagementPassword.verify, but only if the verifier was not replaced in the meantime.
        verifiedDigest?.let { trusted ->
            if (MessageDigest.isEqual(trusted, password) && cachedVerifier === stored) return true
        }
        return ManagementPassword.verify(value, stored).also {
            // The identity check skips caching when a password change swapped the verifier during
            // verify.
            if (it && cachedVerifier === stored) verifiedDigest = password
        }
    }
    fun changeManagementPassword(current: String, next: String): Boolean {
        if (!managementPasswordValid(current) || !ManagementPassword.validNew(next)) return false
        val encoded = ManagementPassword.encode(next)
        synchronized(passwordLock) {
            // If the commit fails, nothing in memory changes and the old password keeps working.
            if (!prefs.edit().putString("management_password_verifier", encoded).commit()) return false
            cachedVerifier = encoded
            verifiedDigest = null
        }
        return true
    }
    var wifiAutoConnect: Boolean
        get() = prefs.getBoolean("wifi_auto_connect", true)
        set(value) = prefs.edit().putBoolean("wifi_auto_connect", value).apply()
    var captiveEnabled: Boolean
        get() = prefs.getBoolean("captive_enabled", true)
        set(value) = prefs.edit().putBoolean("captive_enabled", value).apply()
    var gpsEnabled: Boolean
        get() = prefs.getBoolean("gps_enabled", true)
        set(value) = prefs.edit().putBoolean("gps_enabled", value).apply()
    /**
     * Only the setter clamps values: 10 is stored as 30 and 5000 as 1800. Stored values are
     * returned as they are, or 120 when missing.
     */
    var scanIntervalSeconds: Int
        get() = prefs.getInt("scan_seconds", 120)
        set(value) = prefs.edit().putInt("scan_seconds", value.coerceIn(30, 1800)).apply()
    var wifiLossGraceSeconds: Int
        get() = prefs.getInt("wifi_loss_grace_s", 12)
        set(value) = prefs.edit().putInt("wifi_loss_grace_s", value.coerceIn(0, 60)).apply()

    data class Wifi(
        val ssid: String, val password: String, val security: String,
        val latitude: Double? = null, val longitude: Double? = null,
        val radiusMeters: Int = 300, val priority: Int = 0, val bssid: String? = null,
    )

    /**
     * The password is left out here, and writeWifi adds it back before storing.
     */
    fun metadata(w: Wifi): JSONObject = JSONObject()
        .put("ssid", w.ssid).put("security", w.security)
        .put("latitude", w.latitude ?: JSONObject.NULL)
        .put("longitude", w.longitude ?: JSONObject.NULL)
        .put("radius_m", w.radiusMeters).put("priority", w.priority).put("bssid", w.bssid ?: JSONObject.NULL)

    @Synchronized
    fun savedWifi(): List<Wifi> {
        // Unreadable stored data yields an empty list.
        val array = runCatching { JSONArray(secrets.routerWifi()) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { index ->
            val o = array.optJSONObject(index) ?: return@mapNotNull null
            Wifi(
                ssid = o.optString("ssid"), password = o.optString("password"),
                security = o.optString("security", "wpa2"),
                latitude = if (o.isNull("latitude")) null else o.optDouble("latitude"),
                longitude = if (o.isNull("longitude")) null else o.optDouble("longitude"),
                radiusMeters = o.optInt("radius_m", 300), priority = o.optInt("priority", 0),
                bssid = o.takeUnless { it.isNull("bssid") }?.optString("bssid")?.takeIf { it.isNotBlank() },
            )
        }
    }

    @Synchronized
    fun saveWifi(value: Wifi) { (savedWifi().filterNot { it.ssid == value.ssid } + value).also(::writeWifi) }

    @Synchronized
    fun forgetWifi(ssid: String) { savedWifi().filterNot { it.ssid == ssid }.also(::writeWifi) }

    private fun writeWifi(values: List<Wifi>) {
        val array = JSONArray(values.map { metadata(it).put("password", it.password) })
        secrets.saveRouterWifi(array.toString())
    }
}
