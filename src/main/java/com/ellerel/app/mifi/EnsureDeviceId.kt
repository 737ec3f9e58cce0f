/*
 * Returns the device id by delegating entirely to the preferences store.
 */
package com.ellerel.app.mifi

suspend fun DawnMiFiRuntime.ensureDeviceId(): String = prefs.ensureDeviceId()
