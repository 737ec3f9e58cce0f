package com.ellerel.app.split

/** 分流 DNS 规则。 */
data class SplitDnsRule(
    val kind: String,
    val pattern: String,
    val action: String,
    val priority: Int,
    val enabled: Boolean,
    val note: String,
)
