package com.ellerel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores sensitive secrets (VPN/login password and cloud token) encrypted at
 * rest via the Android Keystore-backed AES-GCM keys. Falls back to a normal
 * SharedPreferences file if Keystore is unavailable.
 */
class SecretStore(context: Context) {

    // If Keystore/AES-GCM is unavailable, fall back to a plain SharedPreferences file.
    private val prefs: SharedPreferences = try {
        // Keys are encrypted with SIV, which is deterministic so lookups still match. Values are
        // encrypted with GCM.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (t: Throwable) {
        // Any Throwable lands here. Values then live unencrypted in a separate file, so secrets
        // saved in the encrypted file are not seen.
        Log.w(TAG, "EncryptedSharedPreferences unavailable, fallback: ${t.message}")
        context.getSharedPreferences("${FILE}_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Missing values read as empty strings, never null.
     */
    fun password(): String = prefs.getString(KEY_PASSWORD, "") ?: ""
    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    fun savePassword(value: String) = prefs.edit().putString(KEY_PASSWORD, value).apply()

    fun token(): String = prefs.getString(KEY_TOKEN, "") ?: ""
    fun saveToken(value: String) = prefs.edit().putString(KEY_TOKEN, value).apply()

    fun clearPassword() = prefs.edit().remove(KEY_PASSWORD).apply()
    fun clearToken() = prefs.edit().remove(KEY_TOKEN).apply()

    /** Router Wi‑Fi settings as JSON. */
    fun routerWifi(): String = prefs.getString(KEY_ROUTER_WIFI, "[]") ?: "[]"
    fun saveRouterWifi(json: String) = prefs.edit().putString(KEY_ROUTER_WIFI, json).apply()

    /**
     * Clears token and password in one edit; router Wi‑Fi settings stay.
     */
    fun clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_PASSWORD).apply()
    }

    companion object {
        private const val FILE = "ellerel_secrets"
        private const val KEY_PASSWORD = "vpn_password"
        private const val KEY_TOKEN = "cloud_token"
        private const val KEY_ROUTER_WIFI = "router_wifi"
        private const val TAG = "SecretStore"
    }
}
