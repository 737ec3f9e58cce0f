/*
 * Keeps the app's settings and session state in one Preferences DataStore named "ellerel". Reads
 * go through `flow`, which emits a `Saved` for each stored snapshot, or through one-shot reads of
 * the raw preferences. Each setter is a suspend call that runs a single atomic edit. `Saved`
 * supplies a default for every setting. The code that reads the store expects particular stored
 * formats: ids and auth codes kept as text, "" standing for unset, and "auto" as the server
 * choice.
 */
package com.ellerel.app.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.ellerel.app.cloud.CloudNode
import com.ellerel.app.core.AuthHold

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate keeps one DataStore for this name, so every `PrefsStore` built from the same
 * application shares one file and one stream of updates.
 */
val Context.dataStore by preferencesDataStore(name = "ellerel")

class PrefsStore(private val context: Context) {

    // Each name string here is the key stored on disk. Changing one leaves the old value behind
    // and reads that setting as unset. `USER_ID`, `AUTH_FATAL_AUTH_CODE` and
    // `AUTH_FATAL_FAIL_CODE` are text keys even though `Saved` holds them as `Int`.
    internal object Keys {
        val USER = stringPreferencesKey("username")
        val REMEMBER_USER = booleanPreferencesKey("remember_user")
        val REMEMBER_PASSWORD = booleanPreferencesKey("remember_password")
        val PRESET_ID = stringPreferencesKey("preset_id")
        val HOST = stringPreferencesKey("host")
        val PORT = stringPreferencesKey("port")
        val PIN = stringPreferencesKey("pin")
        val SNI = stringPreferencesKey("sni")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val REFRESH_MINS = longPreferencesKey("refresh_mins")
        val IDLE_SECS = longPreferencesKey("idle_secs")
        val COVER_H3 = booleanPreferencesKey("cover_h3")
        val FILTER_MCAST = booleanPreferencesKey("filter_mcast")
        val FILTER_DISC = booleanPreferencesKey("filter_disc")
        val FILTER_PRIV = booleanPreferencesKey("filter_priv")
        val FILTER_LL = booleanPreferencesKey("filter_ll")
        val PRIVACY_VERSION = stringPreferencesKey("privacy_version")
        val CLOUD_URL = stringPreferencesKey("cloud_url")
        val USER_ID = stringPreferencesKey("user_id")
        val LAST_SERVER_ID = stringPreferencesKey("last_server_id")
        val LAST_VPN_OK = booleanPreferencesKey("last_vpn_ok")
        val AUTO_CONNECT = booleanPreferencesKey("auto_connect")
        val NODES_CACHE = stringPreferencesKey("nodes_cache")
        val FAKE_CH_B64 = stringPreferencesKey("tls_ch_hello_b64")
        val LAST_DISCONNECT = stringPreferencesKey("last_disconnect_note")
        val LAST_DISCONNECT_AT = longPreferencesKey("last_disconnect_at")
        val VOID_VPN = booleanPreferencesKey("void_vpn")
        val UI_LANG = stringPreferencesKey("ui_lang")
        val ROUTE_SPLIT = booleanPreferencesKey("route_split")
        val TUNNEL_MODE_ASKED = booleanPreferencesKey("tunnel_mode_asked")
        val DECOY_TRAFFIC = booleanPreferencesKey("decoy_traffic")
        val SPLIT_COUNTRY = stringPreferencesKey("split_country")
        val SPLIT_COUNTRY_AUTO = booleanPreferencesKey("split_country_auto")
        val SHARE_VPN_HOTSPOT = booleanPreferencesKey("share_vpn_hotspot")
        val WANT_CONNECTED = booleanPreferencesKey("want_connected")
        val LAST_CONFIG_JSON = stringPreferencesKey("last_config_json")
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        val MIFI_TOKEN = stringPreferencesKey("mifi_token")
        val HOTSPOT_SSID = stringPreferencesKey("hotspot_ssid")
        val HOTSPOT_BAND = stringPreferencesKey("hotspot_band")
        val AUTO_START = booleanPreferencesKey("auto_start")
        val AUTH_TERMINAL_END = stringPreferencesKey("auth_terminal_end")
        val AUTH_FATAL_REASON = stringPreferencesKey("auth_fatal_reason")
        val AUTH_FATAL_AUTH_CODE = stringPreferencesKey("auth_fatal_auth_code")
        val AUTH_FATAL_FAIL_CODE = stringPreferencesKey("auth_fatal_fail_code")
    }

    // The constructor defaults give the value for a setting that has never been written.
    // `lastServerId` defaults to "auto", the same value that `clearSession` and `setUsername`
    // write back. `authFatalAuthCode` is the only nullable field.
    data class Saved(
        val username: String = "",
        val rememberUser: Boolean = true,
        val rememberPassword: Boolean = true,
        val presetId: String = DefaultServers.PRIMARY.id,
        val host: String = DefaultServers.defaultHost(),
        val port: String = DefaultServers.defaultPort(),
        val pin: String = DefaultServers.defaultPin(),
        val sni: String = DefaultServers.defaultSni(),
        val deviceId: String = "",
        val refreshMins: Long = 0L,
        val idleSecs: Long = 120L,
        val coverH3: Boolean = true,
        val filterMcast: Boolean = true,
        val filterDisc: Boolean = true,
        val filterPriv: Boolean = true,
        val filterLl: Boolean = true,
        val privacyVersion: String = "",
        val cloudUrl: String = "https://www.cloud.example",
        val userId: Int = 0,
        val lastServerId: String = "auto",
        val lastVpnOk: Boolean = false,
        val autoConnect: Boolean = false,
        val nodesCacheJson: String = "",
        val fakeChB64: String = "",
        val lastDisconnectNote: String = "",
        val lastDisconnectAt: Long = 0L,
        val voidVpn: Boolean = false,
        val uiLang: String = "system",
        val routeSplit: Boolean = true,
        val decoyTraffic: Boolean = false,
        val splitCountry: String = "AUTO",
        val splitCountryAuto: Boolean = true,
        val shareVpnHotspot: Boolean = false,
        val wantConnected: Boolean = false,
        val lastConfigJson: String = "",
        val autoReconnect: Boolean = true,
        val mifiToken: String = "",
        val hotspotSsid: String = "",
        val hotspotBand: String = "",
        val autoStart: Boolean = true,
        val authTerminalEnd: String = "",
        val authFatalReason: String = "",
        val authFatalAuthCode: Int? = null,
        val authFatalFailCode: Int = 0,
    )

    // Whether the split country was ever stored, and whether any earlier use of the app can be
    // detected. `splitRegionRecord` builds it.
    data class SplitRegionRecord(
        val storedCode: String?,
        val priorInstall: Boolean,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SplitRegionRecord) return false
            if (storedCode != other.storedCode) return false
            return priorInstall == other.priorInstall
        }

        // A null `storedCode` hashes to 0 through Kotlin's nullable `hashCode`. With the JVM
        // Boolean hashes (true 1231, false 1237), (null, false) gives 1237 and (null, true) gives
        // 1231.
        override fun hashCode(): Int = storedCode.hashCode() * 31 + priorInstall.hashCode()

        override fun toString(): String =
            buildString {
                append("SplitRegionRecord").append('(')
                append("storedCode=").append(storedCode)
                append(", ")
                append("priorInstall=").append(priorInstall)
                append(')')
            }
    }

    // PrefsStoreMapCollector maps each stored snapshot to a Saved.
    val flow: Flow<Saved> = PrefsStoreSavedFlow(context.dataStore.data)

    // Waits for the current stored state and returns it as a `Saved` without staying subscribed.
    suspend fun snapshot(): Saved = flow.first()

    // Returns the stable device id and creates it on first use.
    suspend fun ensureDeviceId(): String {
        var id = ""
        // The read and the write happen inside one edit, so concurrent first callers cannot each
        // store a different UUID. The id then sticks.
        context.dataStore.edit { p ->
            val old = p[Keys.DEVICE_ID]
            // A blank stored id counts as missing and is replaced. For example, "" becomes a fresh
            // random UUID that is saved and returned.
            id = if (old.isNullOrBlank()) UUID.randomUUID().toString().also { p[Keys.DEVICE_ID] = it } else old
        }
        return id
    }

    // Reads the raw preferences instead of `Saved`, so an unset split country comes back as null
    // rather than the "AUTO" default.
    suspend fun splitRegionRecord(): SplitRegionRecord {
        val p = context.dataStore.data.first()
        val code = p[Keys.SPLIT_COUNTRY]
        // Any trace of earlier use counts as a prior install.
        val isNew = p[Keys.USER].isNullOrBlank() && p[Keys.DEVICE_ID].isNullOrBlank() &&
                p[Keys.PRIVACY_VERSION].isNullOrBlank() && p[Keys.NODES_CACHE].isNullOrBlank() && code == null
        // Example: a store that only has username "bob" gives (null, true), and a completely empty
        // store gives (null, false). A split country stored as "" is not null, so it also counts
        // as a prior install.
        return SplitRegionRecord(code, !isNew)
    }

    // `userPicked` is stored inverted as the auto flag. A country the user chose gives auto=false.
    suspend fun setSplitCountry(
        code: String,
        userPicked: Boolean,
    ) {
        context.dataStore.edit {
            it[Keys.SPLIT_COUNTRY] = code
            it[Keys.SPLIT_COUNTRY_AUTO] = !userPicked
        }
    }

    suspend fun setMifiToken(token: String) {
        context.dataStore.edit { it[Keys.MIFI_TOKEN] = token }
    }

    suspend fun setAutoStart(enabled: Boolean) { context.dataStore.edit { it[Keys.AUTO_START] = enabled } }

    suspend fun setHotspotConfig(ssid: String, band: String) {
        context.dataStore.edit {
            it[Keys.HOTSPOT_SSID] = ssid
            it[Keys.HOTSPOT_BAND] = band
        }
    }

    suspend fun setPrivacyVersion(version: String) {
        context.dataStore.edit { it[Keys.PRIVACY_VERSION] = version }
    }

    suspend fun setCloudUrl(url: String) {
        context.dataStore.edit { it[Keys.CLOUD_URL] = url }
    }

    suspend fun setLastServerId(id: String) {
        context.dataStore.edit { it[Keys.LAST_SERVER_ID] = id }
    }

    suspend fun setAutoConnect(on: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_CONNECT] = on }
    }

    suspend fun setVoidVpn(on: Boolean) {
        context.dataStore.edit { it[Keys.VOID_VPN] = on }
    }

    suspend fun setDecoyTraffic(on: Boolean) {
        context.dataStore.edit { it[Keys.DECOY_TRAFFIC] = on }
    }

    suspend fun setRouteSplit(on: Boolean) {
        context.dataStore.edit { it[Keys.ROUTE_SPLIT] = on }
    }

    // The first value is null when route split was never written, which tells "never chosen" apart
    // from the `Saved` default of true. The asked flag reads as false until `setTunnelModeAsked`
    // runs.
    suspend fun tunnelModeRecord(): Pair<Boolean?, Boolean> {
        val p = context.dataStore.data.first()
        return p[Keys.ROUTE_SPLIT] to (p[Keys.TUNNEL_MODE_ASKED] ?: false)
    }

    suspend fun setTunnelModeAsked() {
        context.dataStore.edit { it[Keys.TUNNEL_MODE_ASKED] = true }
    }

    suspend fun setUiLang(code: String) {
        context.dataStore.edit { it[Keys.UI_LANG] = code }
    }

    suspend fun setCoverH3(on: Boolean) {
        context.dataStore.edit { it[Keys.COVER_H3] = on }
    }

    // Only this call writes `REMEMBER_PASSWORD`.
    suspend fun setRemember(
        rememberUser: Boolean,
        rememberPassword: Boolean,
    ) {
        context.dataStore.edit { it[Keys.REMEMBER_USER] = rememberUser; it[Keys.REMEMBER_PASSWORD] = rememberPassword }
    }

    // Writes the login form and all tunnel settings in one edit, so readers see either all of the
    // new values or none of them.
    suspend fun saveLogin(
        username: String,
        rememberUser: Boolean,
        presetId: String,
        host: String,
        port: String,
        pin: String,
        sni: String,
        refreshMins: Long,
        idleSecs: Long,
        coverH3: Boolean,
        filterMcast: Boolean,
        filterDisc: Boolean,
        filterPriv: Boolean,
        filterLl: Boolean,
    ) {
        context.dataStore.edit { p ->
            p[Keys.REMEMBER_USER] = rememberUser
            p[Keys.USER] = username
            p[Keys.PRESET_ID] = presetId
            p[Keys.HOST] = host
            p[Keys.PORT] = port
            p[Keys.PIN] = pin
            p[Keys.SNI] = sni
            p[Keys.REFRESH_MINS] = refreshMins
            p[Keys.IDLE_SECS] = idleSecs
            p[Keys.COVER_H3] = coverH3
            p[Keys.FILTER_MCAST] = filterMcast
            p[Keys.FILTER_DISC] = filterDisc
            p[Keys.FILTER_PRIV] = filterPriv
            p[Keys.FILTER_LL] = filterLl
        }
    }

    // Takes two separate edits, so a reader can briefly see the new username without the new user
    // id.
    suspend fun saveAccount(
        username: String,
        userId: Int,
        rememberUser: Boolean,
        lastVpnOk: Boolean,
    ) {
        // This has to run before the edit below. `setUsername` compares against the previously
        // stored name, so writing `USER` first would hide a change of user and skip its resets.
        setUsername(username)
        context.dataStore.edit {
            it[Keys.REMEMBER_USER] = rememberUser
            it[Keys.USER] = username
            // Stored as text. For example, 42 becomes "42".
            it[Keys.USER_ID] = userId.toString()
            it[Keys.LAST_VPN_OK] = lastVpnOk
        }
    }

    suspend fun saveCustomEndpoint(host: String, port: String, pin: String, sni: String) {
        context.dataStore.edit {
            it[Keys.HOST] = host
            it[Keys.PORT] = port
            it[Keys.PIN] = pin
            it[Keys.SNI] = sni
        }
    }

    // The same tunnel settings as `saveLogin`, without touching login or endpoint fields.
    suspend fun saveTunnelKnobs(
        refreshMins: Long,
        idleSecs: Long,
        coverH3: Boolean,
        filterMcast: Boolean,
        filterDisc: Boolean,
        filterPriv: Boolean,
        filterLl: Boolean,
    ) {
        context.dataStore.edit { p ->
            p[Keys.REFRESH_MINS] = refreshMins
            p[Keys.IDLE_SECS] = idleSecs
            p[Keys.COVER_H3] = coverH3
            p[Keys.FILTER_MCAST] = filterMcast
            p[Keys.FILTER_DISC] = filterDisc
            p[Keys.FILTER_PRIV] = filterPriv
            p[Keys.FILTER_LL] = filterLl
        }
    }

    // Replaces the whole cached list with a JSON array of objects. The field names written here
    // are what `parseNodesCache` later passes to `CloudNode.fromJson`.
    suspend fun saveNodesCache(nodes: List<CloudNode>) {
        val arr = JSONArray()
        for (n in nodes) {
            arr.put(
                JSONObject()
                    .put("id", n.id)
                    .put("name", n.name)
                    .put("host", n.host)
                    .put("port", n.port)
                    .put("sni", n.sni)
                    .put("pin", n.pin)
                    .put("country", n.country)
                    .put("title_zh", n.titleZh)
                    .put("title_en", n.titleEn)
                    .put("exclusive", n.exclusive)
                    .put("online", n.online)
                    .put("region", n.region)
                    .put("vpn_protocol", n.vpnProtocol),
            )
        }
        // An empty list stores "[]", which `parseNodesCache` reads back as an empty list.
        context.dataStore.edit { it[Keys.NODES_CACHE] = arr.toString() }
    }

    // Does not touch the store; it only parses a string such as `Saved.nodesCacheJson`. Blank
    // input, malformed JSON or any exception during parsing gives an empty list.
    fun parseNodesCache(json: String): List<CloudNode> {
        if (json.isBlank()) return emptyList()
        return try {
            val a = JSONArray(json)
            buildList {
                for (i in 0 until a.length()) {
                    // Entries that are not objects are skipped, and so are nodes whose id is
                    // blank. For example, [1, {"id":""}, {"id":"a"}] yields only node "a".
                    val o = a.optJSONObject(i) ?: continue
                    val n = CloudNode.fromJson(o)
                    if (n.id.isNotBlank()) add(n)
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun saveFakeCh(b64: String) {
        context.dataStore.edit { it[Keys.FAKE_CH_B64] = b64 }
    }

    // When no time is given, 0 is stored, the same as the `Saved` default for "never".
    suspend fun saveLastDisconnect(
        note: String,
        atMillis: Long =
            0L,
    ) {
        context.dataStore.edit {
            it[Keys.LAST_DISCONNECT] =
                note; it[Keys.LAST_DISCONNECT_AT] = atMillis
        }
    }

    // Resets the session fields in one edit: VPN status, server choice, token, connect intent and
    // terminal hold. The stored auth fatal fields and the last config are kept.
    suspend fun clearSession(keepUsername: Boolean) {
        context.dataStore.edit {
            it[Keys.LAST_VPN_OK] = false
            it[Keys.LAST_SERVER_ID] = "auto"
            // Cleared to "" rather than removed, which reads back the same as the `Saved` default.
            it[Keys.MIFI_TOKEN] = ""
            it[Keys.WANT_CONNECTED] = false
            it[Keys.AUTH_TERMINAL_END] = ""
            if (!keepUsername) it[Keys.USER] = ""
        }
    }

    suspend fun setShareVpnHotspot(enabled: Boolean) {
        context.dataStore.edit { it[Keys.SHARE_VPN_HOTSPOT] = enabled }
    }

    // Records whether a connection is wanted, together with the config it would use.
    suspend fun setSessionIntent(
        wantConnected: Boolean,
        configJson: String,
    ) {
        if (wantConnected) {
            // Clears the in-memory fatal reason before the stored intent is written. A new connect
            // attempt therefore does not start under an old auth failure.
            AuthHold.clearFatalReason()
        }
        context.dataStore.edit {
            it[Keys.WANT_CONNECTED] = wantConnected
            // A blank config leaves the last stored one in place, so turning off the intent with
            // "" keeps the config for later.
            if (configJson.isNotBlank()) it[Keys.LAST_CONFIG_JSON] = configJson
        }
    }

    suspend fun setAuthTerminalHold(endCode: String) {
        context.dataStore.edit { it[Keys.AUTH_TERMINAL_END] = endCode }
    }

    // Removes the key instead of writing "", unlike `clearSession`. Either way it reads back as
    // unset.
    suspend fun clearAuthTerminal() {
        context.dataStore.edit {
            it.remove(Keys.AUTH_TERMINAL_END)
        }
    }

    suspend fun setAuthFatalReason(reason: String?, authCode: Int?, authFailCode: Int) {
        context.dataStore.edit { p ->
            // A null reason clears the whole stored hold: every auth-terminal key goes together.
            if (reason == null) return@edit clearAuthTerminal(p)
            p[Keys.AUTH_FATAL_REASON] = reason
            // A null auth code is stored as "". Example: 401 becomes "401".
            p[Keys.AUTH_FATAL_AUTH_CODE] = authCode?.toString() ?: ""
            // A fail code of 0 is stored as "", the same as unset. Example: 0 gives "" and 7 gives
            // "7".
            p[Keys.AUTH_FATAL_FAIL_CODE] = authFailCode.takeIf { it != 0 }?.toString() ?: ""
        }
    }

    suspend fun saveLastConfigJson(json: String) {
        // A blank config is ignored, so the previous one is kept.
        if (json.isNotBlank()) context.dataStore.edit { it[Keys.LAST_CONFIG_JSON] = json }
    }

    // Stores the username, and resets per-user state when the name differs from the stored one.
    suspend fun setUsername(username: String) {
        context.dataStore.edit {
            val prev =
                it[Keys.USER]
                    .orEmpty()
            // The stored name is compared with `orEmpty()`, so going from nothing stored to "bob"
            // also counts as a change. Setting the same name again leaves the server choice and
            // the auth fields as they are.
            if (prev != username) {
                it[Keys.LAST_SERVER_ID] = "auto"
                // These are cleared to "" rather than removed. That reads back the same as unset,
                // as "", null and 0. A different user also starts again from the "auto" server choice.
                it[Keys.AUTH_FATAL_REASON] = ""
                it[Keys.AUTH_FATAL_AUTH_CODE] = ""
                it[Keys.AUTH_FATAL_FAIL_CODE] = ""
            }
            it[Keys.USER] = username
        }
    }

    suspend fun setAutoReconnect(enabled: Boolean) {
        context.dataStore.edit { it[Keys.AUTO_RECONNECT] = enabled }
    }
}
