package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Чистое применение настроек хотспота в [MutablePreferences].
 *
 * Пустой SSID снимает сохранённое значение, иначе сохраняется SSID без пробелов по краям.
 */
internal fun applyHotspotConfig(
    p: MutablePreferences,
    ssid: String,
    band: String?,
) {
    // A whitespace-only SSID counts as blank and removes the key instead of storing an empty
    // value.
    if (ssid.isBlank()) p.remove(PrefsStore.Keys.HOTSPOT_SSID) else p[PrefsStore.Keys.HOTSPOT_SSID] = ssid.trim()
    // Полоса: null или пустая строка = снять ключ; иначе сохраняем обрезанное значение.
    val b = band?.trim().orEmpty()
    if (b.isBlank()) p.remove(PrefsStore.Keys.HOTSPOT_BAND) else p[PrefsStore.Keys.HOTSPOT_BAND] = b
}
