/*
 * Re-queries DNS names through the tunnel to an overseas server and holds each local response in
 * reserve, keyed by source port and query ID. requery registers the entry before sending and then
 * arms a timeout. The timeout, onTunnelResponse or flushAll can each take the entry out of the
 * pending map, and whichever removes it first decides the outcome, so each held local response is
 * delivered at most once.
 */
package com.ellerel.app.dns

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 按域名把 DNS 查询经隧道向海外 IP 重新查询。
 *
 * 每个 (源端口, ID) 同时只有一个在飞请求；超时、隧道响应不可用或 [flushAll] 时，
 * 把原本的 local 响应送回（一次性放行）。
 */
class OverseasRequery(
    private val scheduler: ScheduledExecutorService,
    /** 把本地 DNS 响应送回客户端。 */
    private val deliverLocal: (Ipv4Dns.Query, ByteArray) -> Unit,
    /** 诊断日志输出（已限频）。 */
    private val log: (String) -> Unit = {},
    /** 注入时钟（毫秒）：用于日志限频，测试可控。 */
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    /** 上游查询超时：超时不重试，把该 local 响应放行。 */
    private val timeoutMs: Long = TIMEOUT_MS,
    private val maxPending: Int = 256,
) {
    // timer is set only after feed succeeds, so a reply that arrives first finds it null. The
    // timer that is armed later then finds nothing to remove.
    private class Pending(val query: Ipv4Dns.Query, val local: ByteArray) {
        @Volatile
        var timer: ScheduledFuture<*>? = null
    }

    private val pending = ConcurrentHashMap<Long, Pending>()
    /** 日志限频：name|事件 → 上次记录时刻（nowMs）。 */
    private val lastLog = ConcurrentHashMap<String, Long>()

    fun size(): Int = pending.size

    /**
     * 尝试为该 local DNS 响应发起一次海外 DNS over tunnel。
     * @param packet 已构造的上游查询包（目的=海外IP:53）。
     * @param feed 发送 packet；返回 false 或抛出视为发送失败（退回 local-fallback）。
     * @return true = 已采用（禁止本地兜底）；false = 由调用方兜底。
     */
    fun requery(
        query: Ipv4Dns.Query,
        local: ByteArray,
        packet: ByteArray,
        overseasIp: String,
        feed: (ByteArray) -> Boolean,
    ): Boolean {
        if (pending.size >= maxPending) return false
        val key = DnsLocalFallback.key(query.srcPort, query.id)
        val p = Pending(query, local)
        // The entry is inserted before feeding so that a fast tunnel reply can already find it.
        if (pending.putIfAbsent(key, p) != null) return false // 同 (端口,ID) 已有在飞请求（单飞）
        val sent = runCatching { feed(packet) }.getOrDefault(false)
        if (!sent) {
            // The two-argument remove leaves the map untouched if a reply has already taken this
            // entry.
            pending.remove(key, p)
            return false
        }
        // If scheduling throws, timer stays null and the entry waits for a reply or flushAll.
        p.timer = runCatching {
            // The conditional remove turns the timeout into a no-op once a reply or flush has
            // claimed the entry.
            scheduler.schedule({
                // 超时：不重试 → local 响应一次性放行
                if (pending.remove(key, p)) {
                    rateLog(query.name, "timeout")
                    deliverLocal(query, local)
                }
            }, timeoutMs, TimeUnit.MILLISECONDS)
        }.getOrNull()
        rateLog(query.name, "sent ip=$overseasIp")
        return true
    }

    /**
     * 隧道响应到达：按 key 取出在飞请求。
     * @return true=响应可用（直投客户端）；false=已走本地兜底；null=不是 requery 响应。
     */
    fun onTunnelResponse(key: Long, payload: ByteArray?): Boolean? {
        // Removing first claims the entry, so a timeout running at the same time cannot also
        // deliver the local response.
        val p = pending.remove(key) ?: return null
        p.timer?.cancel(false)
        // 要求 rcode==0 且 ancount>0，否则退回本地响应。
        return if (payload != null && usable(payload)) {
            rateLog(p.query.name, "tunnel")
            true
        } else {
            rateLog(p.query.name, "tunnel_failed")
            deliverLocal(p.query, p.local)
            false
        }
    }

    /** 把所有在飞请求立刻以 local 响应兜底返回，并清理。 */
    fun flushAll() {
        // The keys are copied before the loop, and a null from remove skips entries that a reply
        // or timeout claimed in the meantime.
        for (key in pending.keys.toList()) {
            val p = pending.remove(key) ?: continue
            p.timer?.cancel(false)
            deliverLocal(p.query, p.local)
        }
    }

    /** 同一 name|事件 在 [LOG_EVERY_MS] 内只记一次。 */
    private fun rateLog(name: String, what: String) {
        val now = nowMs()
        val tag = "$name|${what.substringBefore(' ')}"
        val last = lastLog[tag]
        if (last != null && now - last < LOG_EVERY_MS) return
        lastLog[tag] = now
        if (lastLog.size > 512) lastLog.clear()
        log("dns_local_overseas_requery name=$name $what")
    }

    companion object {
        const val TIMEOUT_MS = 2500L
        const val LOG_EVERY_MS = 10_000L

        /** 隧道响应是否可用：至少 12 字节头，rcode==0 且 ancount>0。 */
        fun usable(payload: ByteArray): Boolean {
            if (payload.size < 12) return false
            // rcode is the low four bits of header byte 3, and ancount is big-endian bytes 6–7, so
            // 0x00 0x02 gives 2.
            val rcode = payload[3].toInt() and 0x0f
            val ancount = ((payload[6].toInt() and 0xff) shl 8) or (payload[7].toInt() and 0xff)
            return rcode == 0 && ancount > 0
        }

        /** 取第一个非国内的 IPv4，格式化为点分十进制；没有则 null。 */
        fun firstOverseas(ipv4: IntArray, domestic: (Int) -> Boolean): String? {
            for (ip in ipv4) {
                // Unsigned shifts unpack the int most significant byte first, so 0xC0A80001
                // formats as 192.168.0.1.
                if (!domestic(ip)) return "${ip ushr 24 and 0xff}.${ip ushr 16 and 0xff}.${ip ushr 8 and 0xff}.${ip and 0xff}"
            }
            return null
        }
    }
}
