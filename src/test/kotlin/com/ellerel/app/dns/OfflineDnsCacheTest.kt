/*
 * Stores A responses built by aResponse, then queries with LocalDnsQuery.queryA. Lookup, reply
 * rewriting, and flush/restore with an injected clock are checked.
 */
package com.ellerel.app.dns

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J20: tunnel answers kept for offline use answer later queries and survive a restart until they expire. */
class OfflineDnsCacheTest {
    @Test fun storedAnswerServesQueryWithItsIdAndShortTtl() {
        val cache = OfflineDnsCache()
        cache.store(aResponse("svc.example", 1, 3600, "203.0.113.7"))
        // The name matches regardless of case, and the reply carries the new query id 0x4242.
        val reply = cache.answer(LocalDnsQuery.queryA("SVC.example", 0x4242))!!
        assertEquals(0x42, reply[0].toInt()); assertEquals(0x42, reply[1].toInt())
        // With one answer, the TTL sits in the 4 bytes before rdlength (2) and the IPv4 address
        // (4). A stored 3600 comes back as 30.
        assertArrayEquals(byteArrayOf(0, 0, 0, 30), reply.copyOfRange(reply.size - 10, reply.size - 6))
        assertNull(cache.answer(LocalDnsQuery.queryA("other.example", 1)))
    }

    @Test fun flushedAnswersRestoreAndExpire() {
        var now = 1_000_000L
        val file = File.createTempFile("offline", ".bin").apply { deleteOnExit() }
        // The clock lambda reads the local now, so raising now ages every entry.
        OfflineDnsCache(now = { now }).apply { store(aResponse("svc.example", 1, 60, "203.0.113.7")); flush(file) }
        val restored = OfflineDnsCache(now = { now }).apply { restore(file) }
        assertEquals(1, restored.size())
        // One millisecond past MAX_AGE_MS, the restored entry no longer answers.
        now += OfflineDnsCache.MAX_AGE_MS + 1
        assertNull(restored.answer(LocalDnsQuery.queryA("svc.example", 2)))
    }

    @Test fun answersStoredBeforeRestoreAreStillFlushed() {
        val file = File.createTempFile("offline", ".bin").apply { deleteOnExit() }
        OfflineDnsCache().apply { store(aResponse("old.example", 1, 60, "203.0.113.7")); flush(file) }
        // The entry stored before restore is kept with the restored one, so the file ends with 2.
        OfflineDnsCache().apply { store(aResponse("new.example", 1, 60, "203.0.113.8")); restore(file); flush(file) }
        assertEquals(2, OfflineDnsCache().apply { restore(file) }.size())
    }
}
