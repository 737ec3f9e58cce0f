/*
 * Bundles an auth token, its user, and a pending email-verification flag.
 */
package com.ellerel.app.cloud

data class AuthResult(
    val token: String,
    val user: CloudUser,
    val needsEmailVerification: Boolean
)
