/*
 * Holds a base64 hello string and whether it is usable.
 */
package com.ellerel.app.cloud

data class FingerprintResult(
    val helloB64: String = "",
    val usable: Boolean = false,
)
