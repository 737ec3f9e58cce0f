/*
 * Adds a JSONObject lookup returning null, not NaN, for absent or null keys.
 */
package com.ellerel.app.cloud

import org.json.JSONObject

fun JSONObject.optDoubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    return optDouble(key)
}
