package com.ellerel.app.split

import android.content.Context
import android.os.LocaleList
import java.util.Locale
import java.util.TimeZone

/**
 * The Android side of region detection: reads the [RegionSignals] (locale
 * countries and timezone) from the device.
 */
object RegionDetectAndroid {

    fun read(context: Context): RegionSignals {
        val countries = ArrayList<String>(8)
        val locales = context.resources.configuration.locales
        // App configuration locales are added before the system defaults, so firstCountry prefers
        // them.
        for (i in 0 until locales.size()) {
            countries.add(locales.get(i).country)
        }
        val defaults = LocaleList.getDefault()
        for (i in 0 until defaults.size()) {
            countries.add(defaults.get(i).country)
        }
        // This runs only when both lists are empty. Blank countries still count as entries, so
        // firstCountry can still return null.
        if (countries.isEmpty()) {
            countries.add(Locale.getDefault().country)
        }
        val zoneId = TimeZone.getDefault().id
        // The fixed table wins, and ICU is consulted only for zones it lacks.
        val regionCountry = RegionDetect.zoneCountry(zoneId)
            ?: icuCountry(zoneId)
        return RegionSignals(
            localeCountry = RegionDetect.firstCountry(countries),
            zoneCountry = regionCountry,
            zoneId = zoneId,
        )
    }

    /**
     * ICU's region for a zone id missing from [RegionDetect]'s table. Returns null
     * when ICU gives no two-letter country or the lookup fails.
     */
    private fun icuCountry(zoneId: String): String? {
        val region = try {
            android.icu.util.TimeZone.getRegion(zoneId)?.trim()?.uppercase().orEmpty()
        } catch (_: Throwable) {
            return null
        }
        return region.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
    }
}
