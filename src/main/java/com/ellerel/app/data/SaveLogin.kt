/*
 * Writes login settings into one preferences edit: the username according to the remember flag,
 * the preset id, the endpoint strings, the refresh and idle values, the cover-H3 flag and four
 * filter flags. Unlike saveCustomEndpoint, the preset id is whatever the caller passes.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveLogin(
    preferences: MutablePreferences,
    rememberUser: Boolean,
    username: String,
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
    if (rememberUser) {
        preferences[PrefsStore.Keys.USER] = username
    } else {
        // Removing, rather than skipping, drops a name left from an earlier remembered login.
        preferences.remove(PrefsStore.Keys.USER)
    }
    preferences[PrefsStore.Keys.REMEMBER_USER] = rememberUser
    preferences[PrefsStore.Keys.PRESET_ID] = presetId
    preferences[PrefsStore.Keys.HOST] = host
    preferences[PrefsStore.Keys.PORT] = port
    preferences[PrefsStore.Keys.PIN] = pin
    preferences[PrefsStore.Keys.SNI] = sni
    // Both numbers are stored as given, with no range check.
    preferences[PrefsStore.Keys.REFRESH_MINS] = refreshMins
    preferences[PrefsStore.Keys.IDLE_SECS] = idleSecs
    preferences[PrefsStore.Keys.COVER_H3] = coverH3
    preferences[PrefsStore.Keys.FILTER_MCAST] = filterMcast
    preferences[PrefsStore.Keys.FILTER_DISC] = filterDisc
    preferences[PrefsStore.Keys.FILTER_PRIV] = filterPriv
    preferences[PrefsStore.Keys.FILTER_LL] = filterLl
}
