/*
 * Chooses a page from account state. Missing credentials or credential errors lead to Login, and
 * expiry or billing failures lead to Renew. Renew is checked before credential errors.
 */
package com.ellerel.app.mifi

object RouterAccountGate {
    enum class Page(val path: String) { Ready("/"), Login("/account/login"), Renew("/account/renew") }
    fun page(
        username: String,
        hasCredentials: Boolean,
        expiresAt: Long?,
        subscription: String?,
        fatalReason: String?,
        nowSeconds: Long,
    ): Page {
        if (username.isBlank() || !hasCredentials) return Page.Login
        // A null or non-positive expiresAt never expires. If expiresAt equals nowSeconds, the
        // account already counts as expired.
        val expired = expiresAt != null && expiresAt > 0 && expiresAt <= nowSeconds
        val state = subscription?.lowercase()
        if (expired || state in setOf("expired", "canceled", "cancelled") || fatalReason?.lowercase() in setOf("payment_required", "expired", "subscription_expired", "account_expired", "quota_exceeded", "traffic_exhausted")) return Page.Renew
        if (fatalReason?.lowercase() in setOf("credentials", "invalid_credentials", "wrong_password", "bad_credentials", "user_not_found", "account_disabled")) return Page.Login
        return Page.Ready
    }
}
