/*
 * Keeps validated DNS response packets keyed by question name, type and class, and replays them as
 * replies to later matching queries. store checks a response with parse and files it in one of two
 * access-ordered maps. answer parses the query, finds the stored bytes, parses them again and
 * patches the header, question and TTLs. flush and restore move both maps to and from a snapshot
 * file, and a dirty flag, set by every change, decides whether flush writes.
 */
package com.ellerel.app.dns

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * A small exact-question DNS answer store.
 *
 * It only retains successful single-question answers whose compressed names are fully and safely
 * parseable. Answers for names accepted by [required] are kept apart from the rest, and each group
 * is bounded by [capacity] and [byteLimit] with least-recently-used eviction.
 */
class OfflineDnsCache(
    private val capacity: Int = 2_000,
    private val byteLimit: Int = 4 * 1_024 * 1_024,
    private val required: (String) -> Boolean = { false },
    private val maxAgeMs: Long = MAX_AGE_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private class Entry(val bytes: ByteArray, val at: Long)

    // Access-ordered: each get or put moves the key to the end, so the iterator's first element is
    // the least recently used one, which eviction removes.
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)
    private val fixed = LinkedHashMap<String, Entry>(16, 0.75f, true)
    // Running sums of each map's packet sizes, kept in step by put, evict and clear.
    private var bytes = 0
    private var fixedBytes = 0
    // Set by every change and cleared only by a completed flush.
    private var dirty = false

    @Synchronized fun store(payload: ByteArray): Boolean = put(payload, now())

    private fun put(payload: ByteArray, at: Long): Boolean {
        if (expired(at)) return false
        val r = parse(payload, response = true) ?: return false
        // The copy keeps later changes to the caller's array out of the cache.
        val stored = payload.copyOf()
        // Keys are name:type:1, so the text before the first colon is the question name that picks
        // the group.
        val isFixed = required(r.key.substringBefore(':'))
        val map = if (isFixed) fixed else entries
        val old = map.put(r.key, Entry(stored, at))
        var total = if (isFixed) fixedBytes else bytes
        total = total - (old?.bytes?.size ?: 0) + stored.size
        // New or replaced keys land at the end, so the eldest are dropped first; e.g. with
        // capacity 2 and A, B stored, storing C evicts A.
        while (map.size > capacity || total > byteLimit) total -= map.entries.iterator().run { val eldest = next(); eldest.value.bytes.size.also { remove() } }
        if (isFixed) fixedBytes = total else bytes = total
        dirty = true
        return true
    }

    private fun expired(at: Long): Boolean {
        val stamp = now()
        // With the default three-day limit, an answer stored at t expires after t + 259,200,000
        // ms; stamps over 60 seconds ahead also count.
        return at > stamp + 60_000 || stamp - at > maxAgeMs
    }

    /** Builds a reply to [query] from a stored answer, with the query's id and question and every TTL set to 30 seconds. */
    @Synchronized fun answer(query: ByteArray): ByteArray? {
        val q = parse(query, response = false) ?: return null
        // The fixed group is searched first, and the hit becomes most recently used.
        val entry = fixed[q.key] ?: entries[q.key] ?: return null
        if (expired(entry.at)) {
            evict(q.key)
            return null
        }
        val source = entry.bytes
        val r = parse(source, response = true) ?: return null
        // The query's question is copied over the stored one, so the lengths must match or the TTL
        // offsets in r would no longer line up.
        if (r.questionEnd != q.questionEnd) return null
        val result = source.copyOf()
        result[0] = query[0]
        result[1] = query[1]
        // The copy keeps the query's letter case, which parse lowercases only for the key.
        query.copyInto(result, 12, 12, q.questionEnd)
        // Only the RD bit comes from the query; QR, opcode, AA and TC stay as stored.
        result[2] = ((result[2].toInt() and 0xfe) or (query[2].toInt() and 1)).toByte()
        // Clears the AD bit.
        result[3] = (result[3].toInt() and 0xdf).toByte()
        // Writes 30 as a big-endian 32-bit value; OPT records are not in ttls, so their EDNS flags
        // stay unchanged.
        r.ttls.forEach { at -> result[at] = 0; result[at + 1] = 0; result[at + 2] = 0; result[at + 3] = 30 }
        return result
    }

    @Synchronized fun pruneExpired(): Int {
        // Keys are gathered first because removing while iterating the maps would throw
        // ConcurrentModificationException.
        val expired = (fixed.asSequence() + entries.asSequence()).filter { expired(it.value.at) }.map { it.key }.toList()
        expired.forEach(::evict)
        return expired.size
    }

    private fun evict(key: String) {
        fixed.remove(key)?.let { fixedBytes -= it.bytes.size; dirty = true }
        entries.remove(key)?.let { bytes -= it.bytes.size; dirty = true }
    }

    @Synchronized fun size() = entries.size + fixed.size
    @Synchronized fun clear() { entries.clear(); fixed.clear(); bytes = 0; fixedBytes = 0; dirty = true }

    /** Prunes expired answers, then writes a same-directory snapshot only when answers changed. */
    @Synchronized
    fun flush(file: File) {
        pruneExpired()
        if (!dirty) return
        // A full temporary sibling is renamed over the target so a partial write never replaces
        // the old snapshot; if rename fails, it is copied instead.
        val temporary = File(file.parentFile, file.name + ".tmp")
        DataOutputStream(temporary.outputStream().buffered()).use { out ->
            out.writeInt(MAGIC)
            // Then per entry: a long timestamp, an int length and the packet; fixed entries come
            // first, each map from least to most recently used.
            out.writeInt(entries.size + fixed.size)
            (fixed.values.asSequence() + entries.values.asSequence()).forEach { entry ->
                out.writeLong(entry.at)
                out.writeInt(entry.bytes.size)
                out.write(entry.bytes)
            }
        }
        if (!temporary.renameTo(file)) {
            temporary.copyTo(file, overwrite = true)
            temporary.delete()
        }
        // Reached only after a successful write, so a failed write leaves dirty set for the next
        // flush.
        dirty = false
    }

    /** Adds the answers of a snapshot written by [flush]. A corrupt file throws before anything is added. */
    @Synchronized
    @Throws(IOException::class)
    fun restore(file: File) {
        // Allows two full groups: byteLimit of packets each, at most 16 bytes of per-entry
        // overhead, and the 8-byte header; missing or larger files are skipped silently.
        if (!file.isFile || file.length() > byteLimit * 2L + capacity * 16L + 8) return
        val loaded = mutableListOf<Pair<Long, ByteArray>>()
        var restoredExpired = false
        DataInputStream(file.inputStream().buffered()).use { input ->
            val magic = input.readInt()
            // Failed require checks throw IllegalArgumentException; a truncated file throws
            // EOFException from the reads.
            require(magic == MAGIC || magic == MAGIC_V1)
            // The older format has no timestamps, so all its answers take the file's modification
            // time.
            val fallbackAt = file.lastModified()
            val count = input.readInt()
            require(count in 0..capacity * 2)
            repeat(count) {
                val at = if (magic == MAGIC) input.readLong() else fallbackAt
                val size = input.readInt()
                require(size in 12 until 8_193)
                val answer = ByteArray(size).also(input::readFully)
                require(parse(answer, response = true) != null)
                loaded += at to answer
            }
            // Any bytes after the last entry mark the file as corrupt.
            require(input.read() == -1)
        }
        val wasDirty = dirty
        // put sets dirty for each answer, so the old flag is restored, set also when an expired
        // answer was dropped so the next flush rewrites the file without it.
        loaded.forEach { (at, answer) -> if (!put(answer, at)) restoredExpired = true }
        dirty = wasDirty || restoredExpired
    }

    private data class Message(val key: String, val questionEnd: Int, val ttls: List<Int>)

    /** Validates a single-question message; returns its cache key, the end of its question and the offsets of its TTLs. */
    private fun parse(b: ByteArray, response: Boolean): Message? {
        /**
         * Rejects sizes outside 12..8,192, question counts other than one, a mismatched QR bit,
         * and any opcode or TC bit.
         */
        if (b.size !in 12..8_192 || u16(b, 4) != 1 || ((b[2].toInt() and 0x80) != 0) != response || (b[2].toInt() and 0x7a) != 0) return null
        /**
         * Responses need RCODE 0 and at least one answer record.
         */
        if (response && ((b[3].toInt() and 0x0f) != 0 || u16(b, 6) == 0)) return null
        /**
         * Queries with the CD bit set are never answered.
         */
        if (!response && (b[3].toInt() and 0x10) != 0) return null
        val question = name(b, 12) ?: return null
        /**
         * The question must fit and its class must be 1 (IN).
         */
        if (question.second + 4 > b.size || u16(b, question.second + 2) != 1) return null
        val key = "${question.first}:${u16(b, question.second)}:1"
        val ttls = mutableListOf<Int>()
        var offset = question.second + 4
        /**
         * Answer, authority and additional counts from header offsets 6, 8 and 10.
         */
        val records = (6..10 step 2).sumOf { u16(b, it) }
        if (records > 256) return null
        repeat(records) {
            val owner = name(b, offset) ?: return null
            offset = owner.second
            if (offset + 10 > b.size) return null
            val type = u16(b, offset)
            val rdl = u16(b, offset + 8)
            // After the owner name come type, class, a 4-byte TTL and a 2-byte length; once the
            // data is skipped, offset - rdl - 6 is the TTL's first byte.
            offset += 10 + rdl
            if (offset > b.size) return null
            if (type == 41) {
                // For OPT this byte holds the high EDNS flags, so a query with the DO bit is
                // refused.
                if (!response && (b[offset - rdl - 4].toInt() and 0x80) != 0) return null
            } else ttls += offset - rdl - 6
            // A needs 4 data bytes, AAAA 16, and CNAME data must be exactly one valid name.
            if ((type == 1 && rdl != 4) || (type == 28 && rdl != 16) || (type == 5 && name(b, offset - rdl)?.second != offset)) return null
        }
        return if (offset == b.size) Message(key, question.second + 4, ttls) else null
    }

    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)
    companion object { private const val MAGIC = 0x51444F32; private const val MAGIC_V1 = 0x51444F31; const val MAX_AGE_MS = 3 * 24 * 60 * 60_000L
        /** Reads a possibly compressed name at [start]; returns it lowercased with the offset just after it. */
        internal fun name(b: ByteArray, start: Int): Pair<String, Int>? {
            var offset = start
            var end = -1
            var length = 0
            val seen = HashSet<Int>()
            val labels = mutableListOf<String>()
            while (true) {
                if (offset !in b.indices || !seen.add(offset) || seen.size > 128) return null
                val n = b[offset].toInt() and 0xff
                // end is the position after the first pointer; e.g. label "a" at 12 then a pointer
                // at 14 gives 16.
                if (n == 0) return labels.joinToString(".").lowercase(Locale.ROOT) to if (end < 0) offset + 1 else end
                if (n and 0xc0 == 0xc0) {
                    if (offset + 1 >= b.size) return null
                    if (end < 0) end = offset + 2
                    offset = ((n and 0x3f) shl 8) or (b[offset + 1].toInt() and 0xff)
                    continue
                }
                // Length bytes 64..191 are neither labels nor pointers and fail the n > 63 test.
                if (n > 63 || offset + 1 + n > b.size) return null
                val raw = b.copyOfRange(offset + 1, offset + 1 + n)
                // Only printable ASCII except '.' is allowed, so the joined name splits back into
                // the same labels.
                if (raw.any { (it.toInt() and 0xff) !in 33..126 || it.toInt() == 46 }) return null
                length += n + 1
                // Each label counts its bytes plus its length byte; e.g. "ab.c" counts 3 + 2 = 5.
                if (length > 254) return null
                labels += String(raw, Charsets.US_ASCII)
                offset += 1 + n
            }
        }
    }
}
