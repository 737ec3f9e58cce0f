/*
 * Turns each stored Preferences snapshot into one Saved value and passes it on, filling every
 * absent key with a fixed default. Connection fields come from a built-in server preset unless
 * that preset is custom; only then are the stored host, port, pin and sni used. The four auth hold
 * fields are blanked whenever ReconnectPolicy judges the stored hold stale. Nothing is kept
 * between snapshots, so each emit maps one snapshot on its own.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.Preferences

import com.ellerel.app.cloud.PortalConfig
import com.ellerel.app.core.ReconnectPolicy
import com.ellerel.app.data.PrefsStore.Keys
import com.ellerel.app.data.PrefsStore.Saved
import com.ellerel.app.model.FeatureFlags

import kotlinx.coroutines.flow.FlowCollector

class PrefsStoreMapCollector(
    private val collector: FlowCollector<Saved>,
) : FlowCollector<Preferences> {
    override suspend fun emit(p: Preferences) {
        // A missing end becomes empty, and a missing or non-numeric fail code becomes 0 (for
        // example "abc" gives 0), so isStaleHold never receives null.
        val endStored = p[Keys.AUTH_TERMINAL_END] ?: ""
        val failStored = p[Keys.AUTH_FATAL_FAIL_CODE]?.toIntOrNull() ?: 0
        // When true, the auth fields below are emitted as empty, null or 0, whatever is stored.
        val holdStale = ReconnectPolicy.isStaleHold(endStored, failStored)
        // With no stored preset the primary default's id is used, so presetId is never null.
        val presetId = p[Keys.PRESET_ID] ?: DefaultServers.PRIMARY.id
        val preset = DefaultServers.byId(presetId)
        // Only a custom preset lets the stored connection keys through; otherwise preset values
        // win, even if HOST or PORT still hold older input.
        val isCustom = preset.custom
        // Suspends until the downstream collector has handled this Saved value, so a slow consumer
        // also delays collection from the source.
        collector.emit(
            Saved(
                username = p[Keys.USER] ?: "",
                rememberUser = p[Keys.REMEMBER_USER] ?: true,
                rememberPassword = p[Keys.REMEMBER_PASSWORD] ?: true,
                presetId = presetId,
                host = if (!isCustom) preset.host else (p[Keys.HOST] ?: ""),
                port = if (!isCustom) preset.port.toString() else (p[Keys.PORT] ?: DefaultServers.defaultPort()),
                pin = if (!isCustom) preset.pin else (p[Keys.PIN] ?: ""),
                sni = if (!isCustom) preset.sni else (p[Keys.SNI] ?: "www.edge-host.example"),
                deviceId = p[Keys.DEVICE_ID] ?: "",
                refreshMins = p[Keys.REFRESH_MINS] ?: 0L,
                idleSecs = p[Keys.IDLE_SECS] ?: 120L,
                coverH3 = p[Keys.COVER_H3] ?: true,
                filterMcast = p[Keys.FILTER_MCAST] ?: true,
                filterDisc = p[Keys.FILTER_DISC] ?: true,
                filterPriv = p[Keys.FILTER_PRIV] ?: true,
                filterLl = p[Keys.FILTER_LL] ?: true,
                privacyVersion = p[Keys.PRIVACY_VERSION] ?: "",
                cloudUrl = PortalConfig.sanitize(p[Keys.CLOUD_URL] ?: "https://www.portal-site.example"),
                userId = (p[Keys.USER_ID] ?: "0").toIntOrNull() ?: 0,
                lastServerId = p[Keys.LAST_SERVER_ID] ?: "auto",
                lastVpnOk = p[Keys.LAST_VPN_OK] ?: false,
                autoConnect = p[Keys.AUTO_CONNECT] ?: false,
                nodesCacheJson = p[Keys.NODES_CACHE] ?: "",
                fakeChB64 = p[Keys.FAKE_CH_B64] ?: "",
                lastDisconnectNote = p[Keys.LAST_DISCONNECT] ?: "",
                lastDisconnectAt = p[Keys.LAST_DISCONNECT_AT] ?: 0L,
                voidVpn = p[Keys.VOID_VPN] ?: false,
                uiLang = p[Keys.UI_LANG] ?: "system",
                routeSplit = p[Keys.ROUTE_SPLIT] ?: true,
                decoyTraffic = p[Keys.DECOY_TRAFFIC] ?: false,
                splitCountry = p[Keys.SPLIT_COUNTRY] ?: "AUTO",
                splitCountryAuto = p[Keys.SPLIT_COUNTRY_AUTO] ?: true,
                shareVpnHotspot = shareHotspotDefault(p[Keys.SHARE_VPN_HOTSPOT], FeatureFlags.mifiEnabled),
                wantConnected = p[Keys.WANT_CONNECTED] ?: false,
                lastConfigJson = p[Keys.LAST_CONFIG_JSON] ?: "",
                autoReconnect = p[Keys.AUTO_RECONNECT] ?: true,
                mifiToken = p[Keys.MIFI_TOKEN] ?: "",
                hotspotSsid = p[Keys.HOTSPOT_SSID] ?: "",
                hotspotBand = p[Keys.HOTSPOT_BAND] ?: "",
                autoStart = p[Keys.AUTO_START] ?: true,
                authTerminalEnd = if (holdStale) "" else (p[Keys.AUTH_TERMINAL_END] ?: ""),
                authFatalReason = if (holdStale) "" else (p[Keys.AUTH_FATAL_REASON] ?: ""),
                authFatalAuthCode = if (holdStale) {
                    null
                } else {
                    // A stored code that does not parse as Int yields null here, unlike the fail
                    // code, which falls back to 0.
                    p[Keys.AUTH_FATAL_AUTH_CODE]?.toIntOrNull()
                },
                authFatalFailCode = if (holdStale) 0 else (p[Keys.AUTH_FATAL_FAIL_CODE]?.toIntOrNull() ?: 0),
            ),
        )
    }
}
