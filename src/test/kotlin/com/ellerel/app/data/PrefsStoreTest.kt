/*
 * Saves tunnel settings through PrefsStore.saveTunnelKnobs and reads them back with snapshot().
 * The application context comes from Robolectric.
 */
package com.ellerel.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J26: tunnel settings persist in the DataStore the next connect config reads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsStoreTest {
    @Test fun tunnelKnobsPersist() = runBlocking {
        val prefs = PrefsStore(ApplicationProvider.getApplicationContext())
        // Before any save, idleSecs defaults to 120.
        assertEquals(120L, prefs.snapshot().idleSecs)
        // The first two arguments come back as refreshMins 30 and idleSecs 45. Only coverH3 and
        // filterLl, both false, are checked among the flags.
        prefs.saveTunnelKnobs(30L, 45L, false, false, true, true, false)
        val s = prefs.snapshot()
        assertEquals(30L, s.refreshMins)
        assertEquals(45L, s.idleSecs)
        assertEquals(false, s.coverH3)
        assertEquals(false, s.filterLl)
    }
}
