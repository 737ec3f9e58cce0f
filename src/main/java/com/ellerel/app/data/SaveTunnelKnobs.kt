/*
 * Writes seven tunnel settings onto one MutablePreferences, overwriting each key unconditionally;
 * refresh minutes and idle seconds are stored as given, with no range check.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences
import com.ellerel.app.data.PrefsStore.Keys

internal suspend fun MutablePreferences.saveTunnelKnobs(
    refreshMins: Long, idleSecs: Long, coverH3: Boolean,
    filterMcast: Boolean, filterDisc: Boolean, filterPriv: Boolean, filterLl: Boolean,
) {
    this[Keys.REFRESH_MINS] = refreshMins
    this[Keys.IDLE_SECS] = idleSecs
    this[Keys.COVER_H3] = coverH3
    this[Keys.FILTER_MCAST] = filterMcast
    this[Keys.FILTER_DISC] = filterDisc
    this[Keys.FILTER_PRIV] = filterPriv
    this[Keys.FILTER_LL] = filterLl
}
