/*
 * Orders scanned networks from strongest to weakest signal by comparing rssi in reverse.
 */
package com.ellerel.app.mifi

import kotlin.comparisons.compareValues

class RssiDescending<T> : Comparator<DawnMiFiWifi.ScanNet> {
    override fun compare(a: DawnMiFiWifi.ScanNet, b: DawnMiFiWifi.ScanNet): Int =
        compareValues(b.rssi, a.rssi)
}
