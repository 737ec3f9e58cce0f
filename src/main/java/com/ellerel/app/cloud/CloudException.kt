/*
 * Exception carrying a message plus an optional HTTP status and error code.
 */
package com.ellerel.app.cloud

class CloudException(
    message: String,
    val httpCode: Int = 0,
    val code: String = "",
) : Exception(message)
