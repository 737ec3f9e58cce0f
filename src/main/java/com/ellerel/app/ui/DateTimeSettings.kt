/*
 * Chooses between two settings screens: open() checks whether the date screen resolves, tries to
 * start it, and on any miss or error falls through to one last attempt at the general screen.
 * actionFor maps that check's result to an action string.
 */
package com.ellerel.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

/**
 * Opens the system date-time settings screen, falling back to the general settings screen.
 * Any [Throwable] from resolve/start is caught so callers never crash.
 */
object DateTimeSettings {
    private const val TAG = "DateTimeSettings"

    /** Date settings action when it resolves, general settings otherwise. */
    fun actionFor(dateSettingsResolved: Boolean): String =
        if (dateSettingsResolved) Settings.ACTION_DATE_SETTINGS else Settings.ACTION_SETTINGS

    fun open(context: Context) {
        // NEW_TASK lets startActivity work when the context is not an Activity.
        val dateIntent = Intent(Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val fallbackIntent = Intent(actionFor(false)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val resolved = try {
            // A null result means no installed activity handles the date action.
            dateIntent.resolveActivity(context.packageManager) != null
        } catch (t: Throwable) {
            Log.w(TAG, "resolve date settings: ${t.message}")
            false
        }
        if (resolved) {
            try {
                context.startActivity(dateIntent)
                // Returning here is the only way to skip the fallback. Every other path below
                // reaches it.
                return
            } catch (t: ActivityNotFoundException) {
                Log.w(TAG, "date settings activity missing: ${t.message}")
            } catch (t: Throwable) {
                Log.w(TAG, "date settings start failed: ${t.message}")
            }
        } else {
            Log.i(TAG, "no activity for ACTION_DATE_SETTINGS; opening general settings")
        }

        try {
            context.startActivity(fallbackIntent)
        } catch (t: Throwable) {
            Log.w(TAG, "general settings: ${t.message}")
        }
    }
}
