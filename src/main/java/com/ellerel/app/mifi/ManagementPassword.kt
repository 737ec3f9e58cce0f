/*
 * Stores the management password as a salted PBKDF2-HMAC-SHA256 record of the form
 * prefix:salt:hash in Base64, using 100,000 iterations and a 256-bit output. encode draws a fresh
 * 16-byte salt each time, so the same password gives different records. verify re-derives the hash
 * with the stored salt, and any parse or validation failure becomes false.
 */
package com.ellerel.app.mifi

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2 record for the single management password; plaintext values are never stored. */
object ManagementPassword {
    const val HEADER = "x-dawnmifi-password"
    private const val PREFIX = "pbkdf2-sha256"
    /**
     * Passwords must be 5-128 printable ASCII characters, from space to tilde.
     */
    fun validNew(value: String) = value.length in 5..128 && value.all { it.code in 0x20..0x7e }

    private fun derive(value: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(value.toCharArray(), salt, 100_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // This wipes the spec's char copy of the password, even if derivation throws.
            spec.clearPassword()
        }
    }

    fun encode(value: String): String {
        require(validNew(value))
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val encoder = Base64.getEncoder()
        return "$PREFIX:${encoder.encodeToString(salt)}:${encoder.encodeToString(derive(value, salt))}"
    }

    fun verify(value: String?, encoded: String): Boolean = runCatching {
        // Input that could never have been encoded is rejected before the costly derivation.
        if (value == null || !validNew(value)) return@runCatching false
        val parts = encoded.split(':')
        require(parts.size == 3 && parts[0] == PREFIX)
        val salt = Base64.getDecoder().decode(parts[1])
        val expected = Base64.getDecoder().decode(parts[2])
        // 16 bytes matches encode's salt, and 32 bytes is the 256-bit key length.
        require(salt.size == 16 && expected.size == 32)
        // isEqual compares in time that does not depend on where the bytes first differ.
        MessageDigest.isEqual(expected, derive(value, salt))
    }.getOrDefault(false)
}
