/*
 * Integer codes for the smart DNS split decision, with helper predicates that group the cache and
 * tunnel variants.
 */
package com.ellerel.app.dns

/**
 * 智能 DNS 分流的决策码（纯类型，可被单测直接读取）。
 */
object DnsDecision {
    const val SENSITIVE = 1
    const val BLOCKED = 2
    const val DOMESTIC = 3
    /**
     * Codes 4 to 7 and 8 to 11 each follow the same pattern: plain, PARALLEL, RECHECK, BOTH. BOTH
     * satisfies both backgroundRecheck and parallelLearn.
     */
    const val CACHE = 4
    const val CACHE_PARALLEL = 5
    const val CACHE_RECHECK = 6
    const val CACHE_BOTH = 7
    const val TUNNEL = 8
    const val TUNNEL_PARALLEL = 9
    const val TUNNEL_RECHECK = 10
    const val TUNNEL_BOTH = 11
    const val ERR = -1

    /** 隧道不可用时应返回 SERVFAIL 的决策码：SENSITIVE，以及带 RECHECK 但不带 PARALLEL 的
     *  CACHE_RECHECK / TUNNEL_RECHECK。 */
    fun servfailWhenTunnelDown(code: Int): Boolean =
        code == SENSITIVE || (backgroundRecheck(code) && !parallelLearn(code))

    /** RECHECK 系列（背景异步比对）。 */
    fun backgroundRecheck(code: Int): Boolean =
        code == CACHE_RECHECK || code == CACHE_BOTH || code == TUNNEL_RECHECK || code == TUNNEL_BOTH

    /** PARALLEL 系列（并发抢跑）。 */
    fun parallelLearn(code: Int): Boolean =
        code == CACHE_PARALLEL || code == CACHE_BOTH || code == TUNNEL_PARALLEL || code == TUNNEL_BOTH
}
