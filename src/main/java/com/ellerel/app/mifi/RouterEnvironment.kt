/*
 * Tracks device motion from an acceleration sensor and, when enabled, GPS fixes, and turns them
 * into one-shot "stopped" and "arrived near a saved Wi-Fi" triggers. start registers the sensor
 * listener, and onSensorChanged stamps movedAt on significant motion. updateGps posts GPS
 * subscription changes to the main thread, where onLocationChanged stores each fix. triggers reads
 * both, using reportedStop and wasNear so each condition fires once per transition, and json
 * reports the same state for diagnostics.
 */
package com.ellerel.app.mifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.abs
import org.json.JSONObject

/**
 * Motion and optional GPS readings used for triggering route work: the router
 * stopping for a while, and arriving near a saved Wi-Fi's recorded location.
 */
class RouterEnvironment(context: Context) : SensorEventListener, LocationListener {
    private val context = context
    private val locationManager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = this.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Cleared when GPS is turned off here or the provider is disabled; location() further filters
     * it by age and accuracy.
     */
    @Volatile private var fix: Location? = null
    private var gpsListening = false
    /**
     * Elapsed-realtime milliseconds of the last significant motion; 0 means none seen yet, which
     * blocks the stop trigger and makes json report "unknown".
     */
    @Volatile private var movedAt = 0L
    /**
     * Nearness seen on the previous triggers call, kept for edge detection.
     */
    private var wasNear = false
    /**
     * Set once a stop is reported and cleared by the next significant motion, so one stop is
     * reported once.
     */
    private var reportedStop = false

    val hasGps: Boolean
        get() = this.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) &&
            locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)

    fun start() {
        // Prefers linear acceleration, which excludes gravity, and falls back to the uncalibrated
        // accelerometer, which onSensorChanged judges differently; with neither sensor, nothing is
        // registered and movedAt stays 0.
        val detector = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED)
        detector?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    /** Starts or stops GPS updates on the main thread. */
    fun updateGps(enabled: Boolean) {
        // Posting to the main looper keeps every write of gpsListening on one thread.
        Handler(Looper.getMainLooper()).post {
            if (!enabled) {
                if (gpsListening) locationManager.removeUpdates(this)
                gpsListening = false
                // Dropping the fix makes location() return null at once instead of serving a stale
                // fix for up to two minutes.
                fix = null
                return@post
            }
            // Repeated enable calls are no-ops; missing GPS hardware or fine-location permission
            // leaves GPS off without error.
            if (gpsListening || !hasGps) return@post
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return@post
            // Any exception from requestLocationUpdates is swallowed, and gpsListening is set only
            // if the call returned.
            runCatching {
                // Asks for updates no more often than every 30 000 ms and 50 m of movement.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 30_000, 50f, this, Looper.getMainLooper(),
                )
                gpsListening = true
            }
        }
    }

    /** A fix only counts while it is young and precise enough to mean anything. */
    fun location(): Location? {
        val live = fix ?: return null
        // Age uses the same elapsed-realtime clock the fix carries and must fall in 0..120 s;
        // accuracy must be present and at most 100 m. A fix 90 s old at 40 m passes, while one 130
        // s old fails.
        val ageNs = SystemClock.elapsedRealtimeNanos() - live.elapsedRealtimeNanos
        return live.takeIf { ageNs in 0..120_000_000_000L && live.hasAccuracy() && live.accuracy <= 100f }
    }

    /** Edge-detected triggers: (stopped, arrived near a saved Wi-Fi). */
    fun triggers(saved: List<RouterSettings.Wifi>): Pair<Boolean, Boolean> {
        val now = android.os.SystemClock.elapsedRealtime()
        // Needs motion seen at least once, 45 s of quiet, and no earlier report. With movedAt 1000
        // and now 46000, the gap is 45000, so this is true once, then false until motion resets
        // reportedStop.
        val stopped = movedAt > 0 && now - movedAt >= 45_000 && !reportedStop
        if (stopped) reportedStop = true
        val here = location()
        // Saved entries without coordinates are skipped; the rest are compared against their own
        // radiusMeters.
        val near = here != null && saved.any { home ->
            home.latitude != null && home.longitude != null &&
                com.ellerel.app.mifi.UpstreamPolicy.distance(
                    here.latitude, here.longitude, home.latitude, home.longitude,
                ) <= home.radiusMeters
        }
        // True only on a not-near to near transition; losing the fix counts as not near, so a
        // returning fix near a saved network fires again.
        val arrivedHome = near && !wasNear
        wasNear = near
        return stopped to arrivedHome
    }

    fun json(): JSONObject {
        val here = location()
        return JSONObject()
            .put("gps_supported", hasGps)
            .put("gps_enabled", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            .put("gps_listening", gpsListening)
            .put("fix_valid", here != null)
            .put("latitude", here?.latitude ?: JSONObject.NULL)
            .put("longitude", here?.longitude ?: JSONObject.NULL)
            .put("accuracy_m", here?.accuracy ?: JSONObject.NULL)
            .put(
                "motion_supported",
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null ||
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED) != null,
            )
            .put(
                "motion",
                if (movedAt == 0L) "unknown"
                else if (android.os.SystemClock.elapsedRealtime() - movedAt >= 45_000) "stationary_hint"
                else "moving",
            )
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Euclidean magnitude of the first three axis values.
        val magnitude = event.values.take(3).sumOf { it.toDouble() * it }.let { kotlin.math.sqrt(it) }
        val significant = when (event.sensor.type) {
            // Without gravity, anything above 0.8 counts; a raw accelerometer at rest reads near
            // 9.81, so a deviation over 1.0 counts, e.g. 11.0 gives 1.19 (significant) and 10.5
            // gives 0.69 (not).
            Sensor.TYPE_LINEAR_ACCELERATION -> magnitude > 0.8
            else -> abs(magnitude - 9.81) > 1.0
        }
        if (significant) {
            movedAt = android.os.SystemClock.elapsedRealtime()
            reportedStop = false
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onLocationChanged(location: Location) {
        // Stores a copy made with the Location copy constructor.
        fix = Location(location)
    }
    @Deprecated("Android legacy callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    /**
     * gpsListening is left as is because the listener stays registered.
     */
    override fun onProviderDisabled(provider: String) {
        fix = null
    }
}
