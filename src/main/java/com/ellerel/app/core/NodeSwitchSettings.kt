package com.ellerel.app.core

/** 换 IP 后客户端需应用的 settings 子集（来自 node_switched）。 */
data class NodeSwitchSettings(
    val vip4: String = "",
    val prefixLen: Int = 0,
    val mtu: Int = 0,
    val dns: List<String> = emptyList(),
    val routesExcluded: List<String> = emptyList(),
)
