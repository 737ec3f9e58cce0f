package com.ellerel.app.cloud

import android.app.Application
import com.ellerel.app.core.NodeProbe
import com.ellerel.stubs.portal.PortalStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CloudApi, built as the app builds it, against the portal stand-in in stubs/portal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudApiPortalTest {
    private val portal = PortalStub()
    private var token = ""
    private lateinit var api: CloudApi

    @Before fun setUp() {
        val base = portal.start()
        api = CloudApi({ base }, { token }, { base })
    }

    @After fun tearDown() = portal.stop()

    private fun failure(block: suspend () -> Unit): CloudException = runBlocking {
        try {
            block()
            throw AssertionError("no CloudException")
        } catch (e: CloudException) {
            e
        }
    }

    /** J5 login, J7 account view: the token signs the next calls; a wrong password is a 401. */
    @Test fun loginThenAccount() = runBlocking {
        val bad = failure { api.login("demo", "wrong") }
        assertEquals(401, bad.httpCode)
        assertEquals("invalid credentials", bad.message)

        val auth = api.login("demo", "demo-pass")
        assertFalse(auth.needsEmailVerification)
        token = auth.token
        val me = api.me()
        assertEquals("demo", me.username)
        assertEquals("basic", me.planName)
        assertTrue(me.quotaKnown && me.usedKnown)
        assertEquals(107374182400L, me.trafficQuotaBytes)
    }

    /** J4 register, J6 verify / resend: only the code last issued verifies; nodes wait for it. */
    @Test fun registerResendVerify() = runBlocking {
        val auth = api.register("alice", "secret1", "alice@portal.test", "ru")
        assertTrue(auth.needsEmailVerification)
        token = auth.token
        assertEquals("err.email_unverified", failure { api.nodesDetailed() }.message)

        val first = portal.lastCode("alice")!!
        assertEquals("alice@portal.test", api.resendVerification("ru"))
        val second = portal.lastCode("alice")!!
        assertEquals(400, failure { api.verifyEmail(first) }.httpCode)
        val user = api.verifyEmail(second)
        assertEquals(true, user.emailVerified)
        assertFalse(api.login("alice", "secret1").needsEmailVerification)
        // A fresh account has no group yet: an empty list with the reason the app shows.
        val nodes = api.nodesDetailed()
        assertTrue(nodes.nodes.isEmpty())
        assertEquals("no_group", nodes.reason)
    }

    /** J13 servers: the list comes from the nodes base; each node is pinned and answers a TCP probe. */
    @Test fun nodesListAndProbe() = runBlocking {
        token = api.login("demo", "demo-pass").token
        val nodes = api.nodesDetailed().nodes
        assertEquals(listOf("lo-tokyo", "lo-frankfurt"), nodes.map { it.id })
        val tls = nodes[1]
        assertEquals("tls13", tls.vpnProtocolNormalized)
        assertTrue(tls.resolvedPin().isNotEmpty())
        assertNotNull(NodeProbe.probeTcpMs(tls.host!!, tls.port!!))
        assertTrue(NodeProbe.probeQuality(tls.id, tls.host!!, tls.port!!, samples = 3).isReachable())
    }

    /** J11 notifications: paging by next_before_id, mark one / all read, an unknown id drops the item. */
    @Test fun notificationsPagingAndRead() = runBlocking {
        token = api.login("demo", "demo-pass").token
        val posted = (1..3).map { portal.notify("demo", "Notice $it", "Body $it") }
        val first = api.notifications("ar", limit = 3)
        assertEquals("rtl", first.dir)
        assertEquals(5, first.unreadCount)
        assertEquals(posted.reversed(), first.notifications.map { it.id })
        assertTrue(first.hasMore)
        val rest = api.notifications("ar", limit = 3, beforeId = first.nextBeforeId)
        assertEquals(2, rest.notifications.size)
        assertFalse(rest.hasMore)
        assertEquals(null, rest.nextBeforeId)
        assertEquals("مرحبا", rest.notifications.last().title)

        api.markNotificationRead(posted[0])
        assertEquals(4, api.notificationsUnreadCount().unreadCount)
        val gone = failure { api.markNotificationRead(999) }
        assertTrue(NotificationEndpointPolicy.dropSingleItem(gone.httpCode, gone.code))
        assertEquals(4, api.markAllNotificationsRead().marked)
        assertEquals(0, api.notificationsUnreadCount().unreadCount)
    }

    /** J7: an unknown token is a 401 the notification policy treats as an expired session. */
    @Test fun unknownTokenIsSessionExpired() {
        token = "not-a-token"
        val e = failure { api.me() }
        assertEquals(401, e.httpCode)
        assertEquals("err.session_expired", e.message)
        assertTrue(NotificationEndpointPolicy.isSessionExpired(e.httpCode, e.message, e.code))
    }
}
