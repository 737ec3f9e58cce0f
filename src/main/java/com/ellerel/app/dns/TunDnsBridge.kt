package com.ellerel.app.dns

import android.util.Log
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.core.SessionUiLogic
import com.ellerel.app.model.FeatureFlags
import com.ellerel.app.split.SplitGate
import com.ellerel.app.split.SplitRuntime
import com.ellerel.app.vpn.ElleRelService
import java.net.DatagramSocket
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService

/**
 * Local DNS steering above the TUN (zh: TUN 之上的本地 DNS 分流).
 *
 * Decides per query via [DnsRuntime.plan] whether it is answered locally,
 * classified in the background, or sent through the tunnel.
 */
class TunDnsBridge(
    private val pool: LocalDnsPool = LocalDnsPool(),
    // rate limit for background rechecks, keyed by the registrable domain
    private val recheck: RecheckGate = DnsRuntime.recheck,
    // Injectable seams for tests: `resolvers` supplies the system resolvers and
    // `protect` stands in for VpnService.protect() (zh: 测试注入点)
    private val resolvers: () -> List<String> = { emptyList() },
    private val protect: (DatagramSocket) -> Unit = {},
    private val feedTunnel: (ByteArray) -> Boolean,
    private val writeTun: (ByteArray) -> Unit,
    private val splitOn: () -> Boolean = { SplitRuntime.routeSplitEnabled },
    private val plan: (String) -> Int = { DnsRuntime.plan(it) },
    private val domesticAnswer: (ByteArray) -> Boolean = { DnsRuntime.domesticAnswer(it) },
    private val observeDomestic: (String) -> Unit = { DnsRuntime.observeDomestic(it) },
    private val registrable: (String) -> String = { DnsRuntime.registrable(it) },
    // false → the local answer is not delivered
    private val onLocalAnswer: (ByteArray) -> Boolean = { true },
    // false → the tunnel answer is dropped
    private val onTunnelAnswer: (ByteArray) -> Boolean = { true },
    // whether the tunnel can currently answer: the core session is protected
    // and the VPN service is running. While it can't, bootstrap hosts are
    // resolved locally and other queries fall back to the offline cache.
    // zh: 隧道可达性——不可达时 bootstrap 域名走本地解析，其余走离线缓存。
    private val tunnelAvailable: () -> Boolean = {
        val status = SessionStatus.fromJson(NativeCore.statusJson())
        SessionUiLogic.isProtected(
            status.phase,
            ElleRelService.isRunning(),
            false,
            status.tunnelPingState
        )
    },
    private val mustVpn: (String) -> Boolean = { VpnRequiredDnsList.matches(it) },
    // tunnel answers stored for serving while the tunnel is unreachable
    // zh: 隧道不可达时的离线兜底缓存
    private val offlineCache: OfflineDnsCache = DnsRuntime.offlineCache,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    // forced-IPv4 mode (zh: MIFI 分支): blocked query types are answered
    // locally and answers are filtered through RouterIpv4Dns.
    private val ipv4Only: () -> Boolean = { FeatureFlags.mifiEnabled },
    // classification of local fallback answers (see DnsLocalFallback)
    private val fallbackDomestic: (ByteArray) -> Boolean = { DnsRuntime.allARecordsDomestic(it) },
    // Local fallback (see DnsLocalFallback) for queries the tunnel hasn't
    // answered in time. `fallbackClock` and `fallbackQuery` are test seams;
    // by default the fallback queries the policy's fallback plan.
    // zh: 本地兜底——fallbackClock / fallbackQuery 为测试注入点。
    fallbackClock: DnsLocalFallback.Clock? = null,
    fallbackQuery: DnsLocalFallback.LocalQuery? = null,
    // DNS route policy (see LocalDnsPolicy): resolver selection for the
    // classify, fallback and direct paths.
    // zh: DNS 路由策略——分类/兜底/直答共用
    private val policy: LocalDnsPolicy = LocalDnsPolicy.shared,
    // the active region's DNS servers and country, read from the split runtime
    // zh: 圈层 DNS 与国家码，默认读 split 运行时
    private val regionDns: () -> List<String> = { SplitRuntime.regionDnsServers },
    private val country: () -> String = { SplitRuntime.country },
    // Foreign-priority names try the tunnel first and go local otherwise.
    // zh: 外国优先名单——先走隧道，不可用时本地作答。
    private val foreignPriority: (String) -> Boolean = { ForeignPriorityList.matches(it) },
    private val logForeignPriority: (String, String) -> Unit = { name, path ->
        ForeignPriorityList.logHit(name, path)
    },
    // used by the overseas re-ask (see OverseasRequery) to find a local
    // answer's first non-domestic address
    private val ipDomestic: (Int) -> Boolean = { DnsRuntime.ipDomestic(it) },
    // resolvers for direct answers; an empty list hands the query to the
    // tunnel when it is available
    private val fallbackResolvers: (List<String>) -> List<String>? =
        { FallbackDns.resolversFor(it) },
    // reports the outcome of a direct network lookup together with a probe
    // function that re-asks a single server
    private val fallbackReport: (ByteArray, ByteArray?, Boolean, Long?, Boolean, (String, ByteArray, Int, Int) -> Pair<ByteArray, Long>?) -> Unit =
        { request, answer, primaryAnswered, rttMs, primaryTimedOut, probe ->
            FallbackDns.afterLookup(request, answer, primaryAnswered, rttMs, primaryTimedOut, probe)
        },
    // zh: 重问结果日志——注入点
    private val requeryLog: (String) -> Unit = { runCatching { Log.i("TunDnsBridge", it) } }
) {
    // DELIVER owes the client exactly one reply, either an answer or a SERVFAIL. CLASSIFY only
    // learns from the local answer and normally writes nothing to the TUN.
    private enum class LocalMode {
        DELIVER,
        CLASSIFY
    }

    // Forward means the packet is not handled here and passes on unchanged. Consumed means the
    // bridge took the query, and any reply comes later through writeTun. Answer carries a reply to
    // return now.
    sealed class Uplink {
        data object Forward : Uplink()
        data object Consumed : Uplink()
        data class Answer(val packet: ByteArray) : Uplink()
    }

    val fallback = DnsLocalFallback(
        fallbackClock ?: DnsLocalFallback.Clock.SYSTEM,
        fallbackQuery ?: DnsLocalFallback.LocalQuery { q, timeoutMs, onCancel ->
            val plan = policy.fallbackPlan(resolvers(), regionDns(), country())
            // The timeout callback sets this flag, which separates TIMEOUT from FAIL in the
            // counters.
            var timedOut = false
            val replied = try {
                LocalDnsQuery.exchangeFirstCancellable(plan.primary, q.payload, timeoutMs, q.id, protect, onCancel) { _, _ ->
                    timedOut = true
                }?.let { if (ipv4Only()) RouterIpv4Dns.filter(it) else it }
            } catch (e: Throwable) {
                // A throwing lookup yields null. It is counted as TIMEOUT if a timeout was already
                // seen, otherwise as FAIL.
                null // a failed fallback stays silent
            }
            DnsCounters.record(
                DnsCounters.Mode.FALLBACK,
                when {
                    replied != null -> DnsCounters.Outcome.SUCCESS
                    timedOut -> DnsCounters.Outcome.TIMEOUT
                    else -> DnsCounters.Outcome.FAIL
                }
            )
            replied
        },
        { fallbackDomestic(it) },
        { q, payload ->
            // rejected fallback answers are never delivered (same gate as the
            // hedged path)
            // zh: 不被接受的兜底答案不投递——与对冲路径同一门控
            if (onLocalAnswer(payload)) writeTun(Ipv4Dns.responsePacket(q, payload))
        },
        // domestic fallback answers still teach the split
        // zh: 分流反哺——兜底答案同样登记为国内名
        { q, _ -> observeDomestic(q.name) }
    )

    // local lookups run on a fixed pool of daemon threads
    private val workers: ExecutorService = Executors.newFixedThreadPool(WORKERS) { r ->
        Thread(r, "dns-local").apply { isDaemon = true }
    }

    // timer thread for the overseas re-ask
    private val requeryTimer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "dns-overseas").apply { isDaemon = true }
        }

    val overseas = OverseasRequery(
        requeryTimer,
        // re-ask result: deliver when accepted, otherwise SERVFAIL
        // zh: 重问结果——接受则投递，否则 SERVFAIL。
        { q, payload ->
            if (onLocalAnswer(payload)) writeTun(Ipv4Dns.responsePacket(q, payload))
            else writeTun(Ipv4Dns.servfail(q))
        },
        requeryLog
    )

    // replays pending fallback queries when the policy asks for a resend
    // (zh: 策略要求时重播待决的兜底问询).
    private val policyResend: (String) -> Unit = { reason ->
        fallback.resendPending(reason)
    }

    init {
        // This listener is removed in shutdown().
        policy.addResendListener(policyResend)
    }

    fun handleUplink(packet: ByteArray): Uplink {
        val query = Ipv4Dns.parseQuery(packet)
            ?: return Uplink.Forward // not a DNS query handled here
        // forced-IPv4 mode answers blocked queries locally
        if (ipv4Only()) {
            // Blocked query types are answered before any tunnel or plan check.
            RouterIpv4Dns.blockedQuery(query.payload)?.let { blocked ->
                return Uplink.Answer(Ipv4Dns.responsePacket(query, blocked))
            }
        }
        // offline: bootstrap hosts resolve through the system network
        // instead of riding a dead tunnel (see `tunnelAvailable`)
        // zh: 离线时 bootstrap 域名走系统网络，不经死掉的隧道
        if (!tunnelAvailable() && bootstrapHost(query.name)) {
            // No packet is passed, so this query never returns to the tunnel.
            scheduleLocal(query, LocalMode.DELIVER)
            return Uplink.Consumed
        }
        // A foreign-priority match is checked before the learned plan, and must-vpn names never
        // take this path.
        if (SplitGate.routing(splitOn()) && !mustVpn(query.name) && foreignPriority(query.name)) {
            // tunnelAvailable is checked first, so feedTunnel is not called on a dead tunnel. A
            // false return from feedTunnel also falls through to the local answer.
            if (tunnelAvailable() && feedTunnel(packet)) {
                logForeignPriority(query.name, "tunnel")
                fallback.arm(query, true)
                return Uplink.Consumed
            } else {
                logForeignPriority(query.name, "local")
                // learn = false keeps this local answer from teaching the split. Without a packet,
                // no tunnel hand-off or overseas re-ask can happen.
                scheduleLocal(query, LocalMode.DELIVER, false)
                return Uplink.Consumed
            }
        }
        // must-vpn names and unsplit routing bypass the learned plan
        val must = mustVpn(query.name)
        // A must-vpn name takes precedence over unsplit routing. Both cases skip plan().
        val planned = when {
            must -> DnsDecision.SENSITIVE
            !SplitGate.routing(splitOn()) -> DnsDecision.TUNNEL
            else -> plan(query.name)
        }
        when (planned) {
            DnsDecision.ERR -> return Uplink.Answer(Ipv4Dns.servfail(query))
            // The query is taken with no reply from this bridge at all.
            DnsDecision.BLOCKED -> return Uplink.Consumed
            DnsDecision.DOMESTIC -> {
                // answered locally; the original packet goes along for the
                // tunnel hand-off when no resolver is available
                // zh: 本地作答，无解析器时原包交隧道
                scheduleLocal(query, LocalMode.DELIVER, packet = packet)
                return Uplink.Consumed
            }
            else -> {
                // When the tunnel is unavailable or refuses the packet, the query is answered from
                // the offline cache instead.
                if (tunnelAvailable() && feedTunnel(packet)) {
                    // arm a local fallback behind the tunnel query
                    // (zh: 隧道问询附一张本地兜底票)
                    if (DnsLocalFallback.eligible(planned, SplitGate.routing(splitOn()), mustVpn(query.name))) {
                        fallback.arm(query)
                    }
                    // learn the local answer in parallel (zh: 并行本地学习)
                    if (DnsDecision.parallelLearn(planned)) {
                        scheduleLocal(query, LocalMode.CLASSIFY)
                    }
                    // rate-limited background reclassification
                    // (zh: 后台复查，限流)
                    if (DnsDecision.backgroundRecheck(planned)) scheduleRecheck(query)
                    return Uplink.Consumed
                }
                // tunnel unusable: serve the cached answer, else SERVFAIL
                // zh: 离线缓存作答；无缓存则 SERVFAIL
                val disk = offlineCache.answer(query.payload)
                return Uplink.Answer(
                    if (disk != null) {
                        // Cached answers pass through the IPv4 filter again on the way out.
                        val payload = if (ipv4Only()) RouterIpv4Dns.filter(disk) else disk
                        Ipv4Dns.responsePacket(query, payload)
                    } else {
                        Ipv4Dns.servfail(query)
                    }
                )
            }
        }
    }

    /**
     * Caches and learns from a DNS response coming out of the tunnel and
     * returns the packet to deliver, or null when it must be dropped.
     */
    fun onDownlink(packet: ByteArray): ByteArray? {
        // This runs first, so the fallback learns of the tunnel answer even when a later step
        // drops the packet.
        val answeredLocally = tunnelAnswered(packet)
        val sharedAnswer = DnsAnswerIps.udpResponsePayload(packet)
        val filteredAnswer = sharedAnswer?.let { if (ipv4Only()) RouterIpv4Dns.filter(it) else it }
        if (sharedAnswer != null) {
            val key = DnsLocalFallback.responseKey(packet)
            // Only an explicit false from the re-ask tracker drops the packet. A null or true
            // result continues to caching and delivery.
            if (key != null && overseas.onTunnelResponse(key, sharedAnswer) == false) {
                return null
            }
        }
        if (filteredAnswer != null) {
            if (tunnelAvailable()) {
                // Only answers that arrive while the tunnel is available are stored for offline
                // use.
                offlineCache.store(filteredAnswer)
            }
            DnsRuntime.observeTunnelAnswer(filteredAnswer)
            // An answer already served locally is still cached and observed before it is dropped.
            if (answeredLocally) return null
            if (!onTunnelAnswer(filteredAnswer)) return null
        }
        if (answeredLocally) return null
        // The packet is rewritten only in forced-IPv4 mode. Otherwise the original bytes go out
        // unchanged.
        return if (filteredAnswer != null && ipv4Only()) {
            Ipv4Dns.replaceResponse(packet, filteredAnswer)
        } else {
            packet
        }
    }

    /**
     * Reports a tunnel answer for [packet] to the local fallback; true means
     * the query was already answered locally and the tunnel answer must not
     * be delivered.
     */
    fun tunnelAnswered(packet: ByteArray): Boolean =
        DnsLocalFallback.responseKey(packet)?.let { fallback.onTunnelAnswer(it) } ?: false

    /** Cancels pending fallback queries and flushes pending re-asks. */
    fun cancelPendingFallback() {
        fallback.cancelAll("stop")
        overseas.flushAll()
    }

    /** Stops the fallback, the re-ask timer and the local workers. */
    fun shutdown() {
        policy.removeResendListener(policyResend)
        fallback.shutdown()
        overseas.flushAll()
        // Pending re-asks are flushed before their timer thread is stopped.
        requeryTimer.shutdownNow()
        workers.shutdownNow()
    }

    /**
     * Re-ask through the tunnel when a local answer carries a non-domestic
     * address. Only while split routing is on and the tunnel is available.
     * zh: 本地答案含非国内地址时向隧道重问；仅在分流开启且隧道可用时。
     */
    private fun overseasRequery(query: Ipv4Dns.Query, packet: ByteArray?, payload: ByteArray): Boolean {
        // Re-asks need the original packet, active split routing and a live tunnel; without all
        // three the local answer stands.
        if (packet == null ||
            !SplitGate.routing(splitOn()) ||
            !tunnelAvailable()
        ) return false
        val shadow = DnsLearningMessage.parse(payload) ?: return false
        val ipv4 = shadow.ipv4 ?: return false
        // an address whose classification fails counts as domestic
        val overseasIp = OverseasRequery.firstOverseas(ipv4) { ip ->
            runCatching { ipDomestic(ip) }.getOrDefault(true)
        } ?: return false
        return overseas.requery(query, payload, packet, overseasIp, feedTunnel)
    }

    private fun scheduleRecheck(query: Ipv4Dns.Query) {
        // rate-limited per registrable domain
        // zh: 按注册域限流
        val domain = registrable(query.name)
        // When the domain is over its rate limit, no recheck is scheduled at all.
        if (!recheck.allow(domain, nowMs())) return
        scheduleLocal(query, LocalMode.CLASSIFY)
    }

    private fun scheduleLocal(
        query: Ipv4Dns.Query,
        mode: LocalMode,
        learn: Boolean = true,
        packet: ByteArray? = null
    ) {
        val counterMode = if (mode == LocalMode.DELIVER) {
            DnsCounters.Mode.DIRECT
        } else {
            DnsCounters.Mode.CLASSIFY
        }
        // At the cap, a DELIVER query still gets its one reply as a SERVFAIL. A CLASSIFY query is
        // dropped.
        if (!pool.tryAcquire()) {
            // over the concurrency cap: DELIVER answers SERVFAIL, CLASSIFY is dropped
            // (zh: 超限时 DELIVER 答 SERVFAIL，CLASSIFY 丢弃)
            if (mode == LocalMode.DELIVER) {
                writeTun(Ipv4Dns.servfail(query))
                DnsCounters.record(counterMode, DnsCounters.Outcome.SERVFAIL)
            }
            return
        }
        val timeoutMs = if (mode == LocalMode.DELIVER) DELIVER_TIMEOUT_MS else CLASSIFY_TIMEOUT_MS
        // The submit time is taken before execute, so time spent in the queue is charged to the
        // query.
        val delivered = policy.nowMs()
        try {
            workers.execute {
                // set once the worker writes or forwards on its own; a failure
                // after that point gets no extra SERVFAIL
                var answering = false
                var registration: (() -> Unit)? = null
                try {
                    // the query waited in the queue past its budget
                    // (zh: 排队已超出预算)
                    if (policy.nowMs() - delivered >= timeoutMs) {
                        if (mode == LocalMode.DELIVER) {
                            // The flag is set before writeTun, so a throwing write does not lead
                            // to a second SERVFAIL in the catch block.
                            answering = true
                            writeTun(Ipv4Dns.servfail(query))
                            DnsCounters.record(counterMode, DnsCounters.Outcome.SERVFAIL)
                        } else {
                            DnsCounters.record(counterMode, DnsCounters.Outcome.TIMEOUT)
                        }
                        return@execute
                    }
                    var servers = resolvers()
                    val fallbackServers = if (mode == LocalMode.DELIVER) {
                        runCatching { fallbackResolvers(servers) }.getOrNull()
                    } else {
                        null
                    }
                    // no resolver to ask: hand the original packet to the tunnel
                    // (zh: 拿不到解析器就交隧道)
                    if (fallbackServers != null && fallbackServers.isEmpty() && packet != null && tunnelAvailable()) {
                        answering = true
                        if (!feedTunnel(packet)) {
                            writeTun(Ipv4Dns.servfail(query))
                            DnsCounters.record(counterMode, DnsCounters.Outcome.SERVFAIL)
                        }
                        return@execute
                    }
                    // zh: 只有非空列表才替换
                    if (fallbackServers != null && fallbackServers.isNotEmpty()) servers = fallbackServers
                    val plan = if (mode == LocalMode.DELIVER) {
                        policy.directPlan(servers, regionDns(), country())
                    } else {
                        policy.fallbackPlan(servers, regionDns(), country())
                    }
                    val sentAt = policy.nowMs()
                    var timedOut = false
                    val primaryResolver = plan.primary.firstOrNull()
                    var primaryDown = false
                    val first = LocalDnsQuery.exchangeHedged(
                        plan.primary, plan.hedge, query.payload,
                        (timeoutMs - (sentAt - delivered)).toInt().coerceAtLeast(1), query.id, protect,
                        { resolver, elapsedMs ->
                            timedOut = true
                            // primaryDown is set only when the first primary server times out. A
                            // timeout on a hedge server does not set it.
                            if (resolver == primaryResolver) primaryDown = true
                            if (mode == LocalMode.DELIVER && plan.network) {
                                policy.onNetworkTimeout(resolver, elapsedMs, sentAt)
                            }
                        }
                    )
                    // outcome report for direct network lookups, run after the
                    // worker has released its pool slot
                    // zh: 直答网络查询的结果上报，在释放名额后执行
                    if (mode == LocalMode.DELIVER && plan.network && primaryResolver != null) {
                        val heldBytes = first?.first
                        // The RTT is reported only when the held answer came from the primary
                        // server.
                        val heldIsPrimary = first?.second == primaryResolver
                        val heldRttMs = first?.third?.toLong()
                        val requestPayload = query.payload
                        registration = {
                            fallbackReport(
                                requestPayload,
                                heldBytes,
                                heldIsPrimary,
                                if (heldIsPrimary) heldRttMs else null,
                                primaryDown,
                                { resolver, probeQuery, id, probeTimeoutMs ->
                                    val retry = LocalDnsQuery.exchangeFirstFrom(listOf(resolver), probeQuery, probeTimeoutMs, id, protect)
                                    if (retry != null) retry.first to retry.third.toLong() else null
                                }
                            )
                        }
                    }
                    val replied = first?.first?.let { payload ->
                        if (ipv4Only()) RouterIpv4Dns.filter(payload) else payload
                    }
                    DnsCounters.record(
                        counterMode,
                        when {
                            replied != null -> DnsCounters.Outcome.SUCCESS
                            timedOut -> DnsCounters.Outcome.TIMEOUT
                            else -> DnsCounters.Outcome.FAIL
                        }
                    )
                    // A true result means the re-ask owns the reply: OverseasRequery later
                    // delivers an answer or a SERVFAIL. In that case nothing is written or learned
                    // here.
                    if (mode == LocalMode.DELIVER &&
                        replied != null &&
                        overseasRequery(query, packet, replied)
                    ) {
                        return@execute
                    }
                    val answeredDomestic = replied != null && domesticAnswer(replied)
                    if (answeredDomestic && learn) {
                        observeDomestic(query.name)
                        // answeredDomestic is true only when replied is non-null.
                        DnsRuntime.observeLocalCnames(replied!!)
                    }
                    if (mode == LocalMode.CLASSIFY) {
                        // CLASSIFY hands only sinkhole answers to the fallback for early delivery.
                        // Every other classify result writes nothing.
                        if (replied != null && DnsAnswerIps.sinkhole(replied)) {
                            fallback.deliverEarly(query, replied)
                        }
                        return@execute
                    }
                    answering = true
                    // A null reply answers SERVFAIL.
                    if (replied != null && (mode == LocalMode.DELIVER || answeredDomestic)) {
                        if (onLocalAnswer(replied)) {
                            writeTun(Ipv4Dns.responsePacket(query, replied))
                        } else {
                            // rejected answer: answer SERVFAIL instead
                            // (zh: 不被接受的答案改答 SERVFAIL)
                            writeTun(Ipv4Dns.servfail(query))
                        }
                    } else {
                        writeTun(Ipv4Dns.servfail(query))
                    }
                } catch (t: Throwable) {
                    // DELIVER still owes its one answer
                    // zh: DELIVER 不能丢掉承诺的答案
                    runCatching { Log.w("TunDnsBridge", "local dns worker failed: ${t.javaClass.simpleName}") }
                    // If the worker had already written or forwarded before the failure, no
                    // SERVFAIL is added.
                    if (mode == LocalMode.DELIVER && !answering) {
                        runCatching { writeTun(Ipv4Dns.servfail(query)) }
                    }
                    DnsCounters.record(counterMode, DnsCounters.Outcome.SERVFAIL)
                } finally {
                    pool.release()
                    // The report runs after the slot is released, so its probe lookups never hold
                    // a pool slot. runCatching keeps a failing report inside the finally block.
                    registration?.let { runCatching { it() } }
                }
            }
        } catch (e: RejectedExecutionException) {
            // Every successful tryAcquire is paired with exactly one release: here when the
            // executor rejects the task, otherwise in the worker's finally block. A rejected
            // CLASSIFY stays silent, and a rejected DELIVER still answers SERVFAIL.
            pool.release() // the pool slot is not leaked on shutdown-time rejection
            if (mode != LocalMode.CLASSIFY) {
                writeTun(Ipv4Dns.servfail(query))
                DnsCounters.record(counterMode, DnsCounters.Outcome.SERVFAIL)
            }
            return
        }
    }

    companion object {
        /**
         * Budgets are in milliseconds and cover both queue wait and the lookup itself.
         */
        const val CLASSIFY_TIMEOUT_MS = 300
        const val DELIVER_TIMEOUT_MS = 2000
        const val WORKERS = 8

        // hosts (and their subdomains) resolved locally while the tunnel is down
        // zh: 隧道不可用时本地解析的 bootstrap 域名（含子域）
        val BOOTSTRAP_ROOTS = listOf("bootstrap.example")

        fun bootstrapHost(name: String): Boolean {
            // Both " Bootstrap.Example. " and "api.bootstrap.example" normalize to a match. The
            // leading dot keeps a name like "xbootstrap.example" from matching.
            val host = name.trim().trimEnd('.').lowercase(Locale.US)
            return BOOTSTRAP_ROOTS.any { host == it || host.endsWith(".$it") }
        }
    }
}
