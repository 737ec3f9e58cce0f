package com.ellerel.app.ui

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.ellerel.app.core.ReconnectPolicy
import com.ellerel.app.core.SessionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Links the app hands to the system: the date settings from the clock-skew notice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemLinksTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** J22 clock skew: a core status ending in clock skew shows the notice, whose button opens the date settings. */
    @Test fun clockSkewOpensDateSettings() {
        val status = SessionStatus.fromJson("""{"phase":"error","end_code":"clock_skew"}""")
        assertEquals("auth.clock_skew", status.message)
        // The rule HomeScreen applies to show ClockSkewNotice.
        assertTrue(ReconnectPolicy.showClockSkew(status.endCode, status.errorCode, status.message))

        DateTimeSettings.open(app)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "DateSettings" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_DATE_SETTINGS), handler)
        DateTimeSettings.open(app)
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
