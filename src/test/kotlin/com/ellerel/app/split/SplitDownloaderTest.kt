/*
 * Tests SplitDownloader.downloadAndCache against a LoopbackPortal whose route map serves fixed
 * bodies, with SplitStore rooted in a fresh temporary folder for each test. Each run asks for
 * lowercase "ru" and checks the status parts, the merged CIDRs, the stored hash and the profile
 * version. Later tests replace the routes after a first download to reach the cached paths.
 */
package com.ellerel.app.split

import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.LoopbackPortal
import com.ellerel.app.i18n.AppLanguage
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J23 smart split: profile + IP table download, parsing, caching and the status line. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SplitDownloaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val portal = LoopbackPortal()
    private val api = CloudApi({ portal.base }, { "" })
    private val ipTable = "# RU\n10.0.0.0/25\n10.0.0.128/25\n192.0.2.0/24\n"

    @Before fun setUp() {
        SplitStore.init(tmp.root)
        // Only example.ru is counted: the blank dns pattern and the ip rule are not, which gives
        // dnsCount 1.
        portal.routes["/api/public/split-profile"] = 200 to """{"profile":{"country":"RU","name":"Russia","version":3},
            "rules":[{"kind":"dns","pattern":"example.ru"},{"kind":"dns","pattern":" "},{"kind":"ip","pattern":"x"}],
            "probe_targets":["192.0.2.1:443"]}"""
        portal.routes["/api/public/split-ip"] = 200 to ipTable
    }

    @After fun stop() = portal.close()

    private fun download() = runBlocking { SplitDownloader.downloadAndCache(api, "ru", AppLanguage.En) }

    @Test fun downloadParsesProfileAndTableAndStoresThem() {
        val r = download()
        assertEquals(SplitStatusParts("RU", hasProfile = true, dnsCount = 1, ipCount = 2), r.status)
        assertEquals(listOf("10.0.0.0/24", "192.0.2.0/24"), r.ip!!.cidrs.map { it.dotted() })
        assertTrue(r.message, r.message.endsWith("DNS 1 · IP 2"))
        // Lowercase hex SHA-256 of the exact bytes served.
        val sha = MessageDigest.getInstance("SHA-256").digest(ipTable.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, SplitStore.loadIpSha("RU"))
        assertEquals(3, SplitStore.loadProfile("RU")!!.version)
    }

    @Test fun unchangedRepliesReuseTheCache() {
        download()
        portal.routes["/api/public/split-profile"] = 200 to """{"unchanged":true,"version":3}"""
        portal.routes["/api/public/split-ip"] = 200 to """{"unchanged":true}"""
        val r = download()
        assertEquals(SplitStatusParts("RU", hasProfile = true, dnsCount = 1, ipCount = 2), r.status)
        // The repeat request sends the cached profile version, and the stored hash uppercased, so
        // "unchanged" replies keep the earlier counts.
        assertTrue(portal.calls.any { it.startsWith("GET /api/public/split-profile?country=RU&version=3 ") })
        assertTrue(portal.calls.any { it.startsWith("GET /api/public/split-ip?country=RU&version=${SplitStore.loadIpSha("RU")!!.uppercase()} ") })
    }

    @Test fun failedFetchFallsBackToCacheAndReportsErrors() {
        download()
        portal.routes["/api/public/split-profile"] = 503 to """{"error":"busy"}"""
        portal.routes["/api/public/split-ip"] = 200 to "not a table"
        val r = download()
        // A 503 keeps the cached profile and reports "busy"; an unreadable table keeps the cached
        // 2 CIDRs and reports err.split_ip_bad.
        assertEquals(SplitStatusParts("RU", true, 1, "busy", 2, false, "err.split_ip_bad"), r.status)
    }
}
