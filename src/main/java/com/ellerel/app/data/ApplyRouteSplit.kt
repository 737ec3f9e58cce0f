/*
 * Writes the split-route on/off flag into preferences, overwriting any previous value.
 */
package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Чистое применение сплит-маршрута. */
internal fun applyRouteSplit(p: MutablePreferences, on: Boolean) {
    p[PrefsStore.Keys.ROUTE_SPLIT] = on
}
