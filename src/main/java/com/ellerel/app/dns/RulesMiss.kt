/*
 * An immutable value holding an optional country string and two boolean flags.
 */
package com.ellerel.app.dns

data class RulesMiss(
    val installBundledCountry:String?,
    val setRegion:Boolean,
    val deleteSnapshot:Boolean
)
