package com.ellerel.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Сохранить/снять токен доступа (пусто = снять); сохраняется без пробелов по краям. */
internal fun applyMifiToken(p: MutablePreferences, token: String) {
    // A whitespace-only token removes the key rather than storing an empty token.
    if (token.isBlank()) p.remove(PrefsStore.Keys.MIFI_TOKEN) else p[PrefsStore.Keys.MIFI_TOKEN] = token.trim()
}
