package com.ellerel.app.split

/**
 * Pure region logic for the first-launch seed of the split-routing country.
 *
 * All inputs are normalised (trim + upper) and validated against the supported
 * products. No Android types, so every decision here can run on the JVM.
 */
object RegionDetect {

    /**
     * A boot decision: the country to use, where it came from, and whether the
     * picker must be shown. `country` is empty precisely when `showPicker` is true.
     */
    data class Boot(val country: String, val source: String, val showPicker: Boolean)

    /**
     * Resolve the boot country.
     *
     * Precedence: a stored `DEFAULT` or supported product wins; a pre-existing
     * install, or a stored `AUTO`, stays on CN; otherwise a product is seeded only
     * when the locale and timezone signals agree, and the picker is shown when
     * they do not.
     */
    fun boot(
        stored: String?,
        priorInstall: Boolean,
        localeCountry: String?,
        zoneCountry: String?,
    ): Boot {
        /**
         * Null becomes empty, and values are normalised, so " cn " is compared as "CN".
         */
        val prior = stored.orEmpty().trim().uppercase()
        /**
         * A stored value that is neither DEFAULT nor a supported product is ignored here. AUTO is
         * handled by the next check.
         */
        if (prior.isNotEmpty() && prior != "AUTO" && (prior == "DEFAULT" || SplitCountries.isProduct(prior))) {
            return Boot(prior, "user", false)
        }
        /**
         * Existing installs and AUTO keep CN, so detection only runs for fresh installs with no
         * usable stored choice.
         */
        if (priorInstall || prior == "AUTO") {
            return Boot("CN", "legacy", false)
        }
        val guess = match(localeCountry, zoneCountry)
        /**
         * This is the only path that shows the picker, and it is the only one that returns an
         * empty country.
         */
        return if (guess != null) Boot(guess, "detected", false) else Boot("", "unset", true)
    }

    /** First valid two-letter country among [countries], normalised. */
    fun firstCountry(countries: List<String?>): String? =
        countries.asSequence()
            .map { it?.trim()?.uppercase().orEmpty() }
            .firstOrNull { it.length == 2 && it.all { c -> c in 'A'..'Z' } }

    /**
     * Timezone → country. Deliberately narrow: only zones that map to a single
     * country are listed; any other zone names no country.
     */
    fun zoneCountry(zoneId: String?): String? = ZONES[zoneId?.trim().orEmpty()]

    /**
     * Keys are exact, case-sensitive zone ids. zoneCountry only trims, so "asia/shanghai" names no
     * country.
     */
    private val ZONES: Map<String, String> = mapOf(
        "Asia/Shanghai" to "CN",
        "Asia/Urumqi" to "CN",
        "Asia/Chongqing" to "CN",
        "Asia/Harbin" to "CN",
        "Asia/Kashgar" to "CN",
        "Asia/Hong_Kong" to "HK",
        "Europe/Moscow" to "RU",
        "Europe/Kaliningrad" to "RU",
        "Europe/Samara" to "RU",
        "Europe/Volgograd" to "RU",
        "Europe/Kirov" to "RU",
        "Europe/Astrakhan" to "RU",
        "Europe/Saratov" to "RU",
        "Europe/Ulyanovsk" to "RU",
        "Asia/Yekaterinburg" to "RU",
        "Asia/Omsk" to "RU",
        "Asia/Novosibirsk" to "RU",
        "Asia/Barnaul" to "RU",
        "Asia/Tomsk" to "RU",
        "Asia/Novokuznetsk" to "RU",
        "Asia/Krasnoyarsk" to "RU",
        "Asia/Irkutsk" to "RU",
        "Asia/Chita" to "RU",
        "Asia/Yakutsk" to "RU",
        "Asia/Khandyga" to "RU",
        "Asia/Vladivostok" to "RU",
        "Asia/Ust-Nera" to "RU",
        "Asia/Magadan" to "RU",
        "Asia/Sakhalin" to "RU",
        "Asia/Srednekolymsk" to "RU",
        "Asia/Kamchatka" to "RU",
        "Asia/Anadyr" to "RU",
        "Asia/Dubai" to "AE",
        "Asia/Riyadh" to "SA",
        "Asia/Qatar" to "QA",
        "Asia/Kuwait" to "KW",
        "Asia/Muscat" to "OM",
        "Asia/Bahrain" to "BH",
    )

    /**
     * The country to seed split routing with: the supported product on which the
     * locale and timezone signals agree, or null when they do not.
     */
    fun match(
        localeCountry: String?,
        zoneCountry: String?,
    ): String? {
        // Both signals must be supported products and equal. For example, locale "ru" and zone
        // "RU" give "RU" when RU is a product, while locale "RU" with zone "CN" gives null.
        val locale = supported(localeCountry) ?: return null
        val zone = supported(zoneCountry) ?: return null
        return locale.takeIf { it == zone }
    }

    // Returns null (no detection) rather than an invalid code, so a garbage value
    // can never seed routing.
    private fun supported(raw: String?): String? =
        raw.orEmpty().trim().uppercase().takeIf { SplitCountries.isProduct(it) }
}
