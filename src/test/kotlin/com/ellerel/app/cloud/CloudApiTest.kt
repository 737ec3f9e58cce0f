/*
 * Tests CloudApi over real HTTP against LoopbackPortal, whose `routes` map sets a status and body
 * for each path and whose `calls` list records each request as a line of method, path, `auth=`
 * header and body. Each test sets the routes, calls the client and then checks both the parsed
 * result and the recorded request. The token lambda is read on each call, so changing `token`
 * between calls changes the next call's auth.
 */
package com.ellerel.app.cloud

import android.app.Application
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The portal client over real HTTP against a loopback server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudApiTest {
    private val portal = LoopbackPortal()
    private var token = ""
    private val api = CloudApi({ portal.base }, { token }, { portal.base })

    /**
     * Closes the loopback server after each test so the next test starts with a fresh one.
     */
    @After fun stop() = portal.close()

    /**
     * Returns the CloudException thrown by the call; a call that succeeds or throws anything else
     * fails with AssertionError, because `as?` yields null for other exceptions.
     */
    private fun failure(on: CloudApi = api, call: suspend CloudApi.() -> Unit): CloudException = runBlocking {
        runCatching { on.call() }.exceptionOrNull() as? CloudException ?: throw AssertionError("no CloudException")
    }

    /** J5 log in (J6: an unverified email leads to the verify screen). */
    @Test fun loginReturnsTokenAndUser() = runBlocking {
        portal.routes["/api/auth/login"] = 200 to
            """{"token":"t1","user":{"id":7,"username":"amy","email":"a@b.c","email_verified":false}}"""
        val r = api.login("amy", "pw")
        assertEquals("t1", r.token)
        assertEquals(7, r.user.id)
        // `email_verified:false` in the reply is what makes the client report that verification is
        // needed.
        assertTrue(r.needsEmailVerification)
        // `single()` also asserts that exactly one request was made; `auth=null` because `token`
        // is still empty.
        assertTrue(portal.calls.single().startsWith("POST /api/auth/login auth=null"))
        assertTrue(portal.calls.single().contains(""""password":"pw""""))
    }

    /** J7 account view: bearer token sent, plan and usage read from user + usage. */
    @Test fun meReadsUserAndUsage() = runBlocking {
        token = "tok"
        portal.routes["/api/me"] = 200 to
            """{"user":{"id":7,"username":"amy","group_name":"Pro","quota_bytes":1000},"usage":{"used_total_bytes":250}}"""
        val u = api.me()
        assertEquals("Pro", u.planName)
        assertEquals(1000L, u.trafficQuotaBytes)
        assertEquals(250L, u.usedTotalBytes)
        assertTrue(u.quotaKnown && u.usedKnown)
        // The plan name comes from the user's `group_name` and the used bytes from
        // `usage.used_total_bytes`.
        assertTrue(portal.calls.single().startsWith("GET /api/me auth=Bearer tok"))
    }

    /** J2/J3 privacy and terms: `?lang=` and Accept-Language carry the clamped language. */
    @Test fun privacyDocIsFetchedInTheAskedLanguage() = runBlocking {
        portal.routes["/api/public/privacy"] = 200 to """{"version":"v3","title":"Privacy","summary":"S","lang":"ru"}"""
        val doc = api.privacy("ru")
        // The reply has no body, so the parsed doc carries the summary as its body.
        assertEquals(PrivacyDoc(version = "v3", title = "Privacy", summary = "S", body = "S", lang = "ru"), doc)
        assertTrue(portal.calls.single().startsWith("GET /api/public/privacy?lang=ru auth=null lang=ru"))
    }

    /** J13 server list: entries without an id are dropped; a portal error without nodes is kept. */
    @Test fun nodesDropBlankIdsAndKeepPortalError() = runBlocking {
        token = "tok"
        // The second node has an empty id and is dropped.
        portal.routes["/api/nodes"] = 200 to """{"nodes":[{"id":"n1","host":"h"},{"id":""}],"message":"m"}"""
        assertEquals(listOf("n1"), api.nodesDetailed().nodes.map { it.id })
        // Replacing the route changes only the reply to the next call.
        portal.routes["/api/nodes"] = 200 to """{"error":"no group","reason":"no_group"}"""
        val r = api.nodesDetailed()
        assertEquals(0, r.nodes.size)
        assertEquals("no_group", r.reason)
    }

    /** J5-J7 error mapping: 401 -> session expired, 403 email_not_verified, other codes, 2xx ok:false. */
    @Test fun portalErrorsMapToCloudExceptions() {
        token = "tok"
        // A 401 with an empty body still maps to the session-expired message.
        portal.routes["/api/me"] = 401 to ""
        failure { me() }.let { assertEquals("err.session_expired" to 401, it.message to it.httpCode) }
        portal.routes["/api/me"] = 403 to """{"code":"email_not_verified"}"""
        failure { me() }.let { assertEquals("err.email_unverified" to "email_not_verified", it.message to it.code) }
        portal.routes["/api/auth/password"] = 500 to "oops"
        // A non-JSON error body falls back to the message "HTTP" plus the status code.
        assertEquals("HTTP 500", failure { changePassword("a", "b") }.message)
        portal.routes["/api/auth/password"] = 200 to """{"ok":false,"error":"weak password"}"""
        assertEquals("weak password", failure { changePassword("a", "b") }.message)
        token = ""
        // With a blank token, `me()` also ends in session expired.
        assertEquals("err.session_expired", failure { me() }.message)
    }

    /** J5 offline entry: a refused connection reads as "portal unreachable". */
    @Test fun refusedConnectionIsUnreachable() {
        // Binds a free loopback port and then closes it, so a connection to that port is expected
        // to be refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val e = failure(CloudApi({ "http://127.0.0.1:$closedPort" }, { "" })) { login("amy", "pw") }
        assertTrue(e.message, PortalConfig.isUnreachable(e.message!!))
    }
}
