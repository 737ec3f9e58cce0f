package com.ellerel.app.mifi

import org.json.JSONObject

/** JSON text of [value] as a quoted, escaped string. */
fun jsonQuote(value: String): String = JSONObject.quote(value)

fun jsonNullString(value: String?): String = value?.let(::jsonQuote) ?: "null"

fun jsonNullNumber(value: Long?): String = value?.toString() ?: "null"
