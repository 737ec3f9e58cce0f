/*
 * Remembers each kind@scope key that has alerted. shouldAlert is true only when HashSet.add
 * inserts a new key, and clear drops every key of one kind so that kind can alert again.
 */
package com.ellerel.app.dns

/**
 * DNS 告警去重门。
 * 同一 (故障种类, 键) 只返回一次 true。
 */
class DnsAlertGate {
    private val alerted = HashSet<String>()

    @Synchronized
    fun shouldAlert(kind: String, scope: String): Boolean = alerted.add("$kind@$scope")

    /**
     * 修好后清除某类告警（下次再坏可再告警）。返回之前是否真的存在该类。
     */
    @Synchronized
    fun clear(kind: String): Boolean {
        val it = alerted.iterator()
        var removed = false
        while (it.hasNext()) {
            if (it.next().startsWith("$kind@")) { it.remove(); removed = true }
        }
        return removed
    }

    @Synchronized
    fun outstanding(): Set<String> = alerted.toSet()
}
