/*
 * Checks notification parsing and merging on JSON built by item(). A page is parsed into
 * normalized fields, with bad and duplicate entries dropped. A newer page is merged so that
 * incoming copies win.
 */
package com.ellerel.app.cloud

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J11 notifications: inbox page parsing and merging of newer pages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotificationJsonTest {
    /** [id] is the JSON literal: a number or a quoted string. */
    private fun item(id: String, createdAt: Long = 0, extra: String = "") = """{"id":$id,"created_at":$createdAt$extra}"""

    @Test fun pageParsingNormalizesAndDropsBadItems() {
        // The list holds id 5, string id "6", a repeat of 5, a non-numeric string id and an item
        // with no id. Only the first two survive.
        val page = NotificationJson.parsePage(JSONObject("""{"lang":"ar_EG","unread_count":-3,"poll_after_secs":30,
            "has_more":true,"next_before_id":0,"notifications":[${item("5", extra = ""","type":"warn"""")},
            ${item("\"6\"", extra = ""","lang":"ru","dir":"sideways"""")},${item("5")},${item("\"x\"")},{"title":"no id"}]}"""))
        // "ar_EG" is cut to "ar", which maps to rtl.
        assertEquals("ar" to "rtl", page.lang to page.dir)
        // A negative unread count becomes 0, and poll_after_secs 30 comes back as 60.
        assertEquals(0 to 60, page.unreadCount to page.pollAfterSecs)
        // A next_before_id of 0 reads as no cursor.
        assertNull(page.nextBeforeId)
        assertEquals(listOf(5L, 6L), page.notifications.map { it.id })
        // Type "warn" is normalized to "warning".
        assertEquals("warning", page.notifications[0].type)
        // The unknown dir "sideways" falls back to ltr.
        assertEquals("ltr", page.notifications[1].dir)
    }

    @Test fun mergeKeepsIncomingCopiesNewestFirst() {
        fun n(id: Long, at: Long, read: Boolean) =
            NotificationJson.parseItem(JSONObject(item("$id", at, ""","read":$read""")))!!
        // Id 2 is in both lists, and the incoming copy has read=true.
        val merged = NotificationMerge.mergeNewer(listOf(n(1, 100, false), n(2, 200, false)), listOf(n(2, 200, true), n(3, 50, false)))
        // The result is 3, 2, 1, in descending id, not in created_at order (50, 200, 100).
        assertEquals(listOf(3L, 2L, 1L), merged.map { it.id })
        assertEquals(true, merged[1].read)
        // The cursor is the highest created_at (200) paired with its id (2).
        assertEquals(200L to 2L, NotificationMerge.newestCursor(merged))
    }
}
