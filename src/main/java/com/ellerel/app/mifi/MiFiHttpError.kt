/*
 * Exception that pairs an HTTP status code with its message.
 */
package com.ellerel.app.mifi

class MiFiHttpError(val status: Int, message: String) : Exception(message)
