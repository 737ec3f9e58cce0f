package com.ellerel.app.split

/**
 * CIDR aggregation and arithmetic for the country direct-split.
 *
 * All ranges are handled as longs in [0, 0xFFFFFFFF].
 */
object CidrTable {

    /** Default cap for the aggregated table. */
    const val DEFAULT_CAP = 2500

    /**
     * Unparseable lines are skipped without error; duplicates stay until merge.
     */
    fun parseCidrLines(text: String): List<IpCidr> {
        val out = ArrayList<IpCidr>(1024)
        for (line in text.lineSequence()) {
            IpCidr.parse(line)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Merge, then — if the cap is exceeded — coarsen by raising the minimum prefix
     * so each remaining range is larger. Coarsening only ever *expands* the covered set.
     */
    fun aggregate(rawText: String, cap: Int = DEFAULT_CAP): CidrAggregate {
        val raw = parseCidrLines(rawText)
        var result = merge(raw)
        val mergedCount = result.size
        var capped = false
        if (result.size > cap) {
            capped = true
            // Each pass coarsens the previous pass's output, stopping at the first prefix that
            // fits the cap.
            for (minPrefix in intArrayOf(24, 22, 20, 18, 16, 14, 12, 10, 8)) {
                result = merge(coarsen(result, minPrefix))
                if (result.size <= cap) break
            }
            // Still too many even at /8 granularity: keep the `cap` largest ranges.
            if (result.size > cap) {
                // Dropping ranges is the one step that shrinks coverage; size is compared as end
                // minus start.
                result = result.sortedByDescending { it.end - it.start }.take(cap)
            }
        }
        return CidrAggregate(result, rawCount = raw.size, mergedCount = mergedCount, capped = capped || result.size < mergedCount)
    }

    /** Sort + merge overlapping/adjacent ranges, then decompose back into minimal CIDRs. */
    fun merge(input: List<IpCidr>): List<IpCidr> {
        if (input.isEmpty()) return emptyList()
        val ranges = input.map { it.start to it.end }
        val merged = mergeRanges(ranges)
        return merged.flatMap { (s, e) -> rangeToCidrs(s, e) }
    }

    /** Lower each CIDR's prefix to at most [minPrefix] (keeping the network bits). */
    private fun coarsen(cidrs: List<IpCidr>, minPrefix: Int): List<IpCidr> {
        val p = minPrefix.coerceIn(0, 32)
        return cidrs.map { c ->
            if (c.prefix > p) {
                val net = if (p == 0) 0L else (0xFFFFFFFFL shl (32 - p)) and 0xFFFFFFFFL
                IpCidr(c.start and net, p)
            } else c
        }
    }

    private fun mergeRanges(input: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        if (input.isEmpty()) return emptyList()
        // Sorting by start, then end, lets a single pass merge every overlap.
        val sorted = input.sortedWith(compareBy({ it.first }, { it.second }))
        val out = ArrayList<Pair<Long, Long>>(sorted.size)
        var cur = sorted[0]
        for (i in 1 until sorted.size) {
            val next = sorted[i]
            // Merge when overlapping OR exactly adjacent (next.first == cur.second + 1).
            if (next.first <= cur.second || (cur.second < 0xFFFFFFFFL && next.first == cur.second + 1)) {
                cur = cur.first to maxOf(cur.second, next.second)
            } else {
                out.add(cur); cur = next
            }
        }
        out.add(cur)
        return out
    }

    /** Subtract [removed] from [input], re-aggregating. */
    fun subtract(input: List<IpCidr>, removed: List<IpCidr>): List<IpCidr> {
        val rem = mergeRanges(removed.map { it.start to it.end })
        val result = mergeRanges(input.map { it.start to it.end }).flatMap { (s, e) ->
            var cursor = s
            val kept = ArrayList<Pair<Long, Long>>()
            // rem is sorted and merged, so a removed range starting past e ends the scan.
            for ((rs, re) in rem) {
                if (re < cursor) continue
                if (rs > e) break
                // For example, [0, 255] minus [64, 127] keeps [0, 63] and then [128, 255].
                if (rs > cursor) kept.add(cursor to minOf(e, rs - 1))
                // When re is the top address, cursor exceeds 32 bits and the break below ends the
                // loop.
                cursor = maxOf(cursor, re + 1)
                if (cursor > e) break
            }
            if (cursor <= e) kept.add(cursor to e)
            kept.flatMap { (a, b) -> rangeToCidrs(a, b) }
        }
        return result
    }

    /** Minimal CIDR decomposition of [start, end] (inclusive). */
    fun rangeToCidrs(start: Long, end: Long): List<IpCidr> {
        if (start > end) return emptyList()
        val endL = end and 0xFFFFFFFFL
        val out = ArrayList<IpCidr>()
        var cur = start and 0xFFFFFFFFL
        while (cur <= endL) {
            // Zero has 64 trailing zero bits as a Long, so alignment is capped at 32.
            val maxAlign = if (cur == 0L) 32 else cur.countTrailingZeroBits()
            val remaining = endL - cur + 1
            var fitBits = 0
            // fitBits ends as the log2 of the largest power of two that is not above remaining.
            while (fitBits < 32 && (1L shl (fitBits + 1)) <= remaining) fitBits++
            val bits = minOf(maxAlign, fitBits)
            // For example, 1..6 gives /32 at 1, /31 at 2, /31 at 4 and /32 at 6.
            out.add(IpCidr(cur, 32 - bits))
            val step = 1L shl bits
            if (cur > 0xFFFFFFFFL - step) break
            cur += step
        }
        return out
    }
}
