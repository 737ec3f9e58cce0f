/*
 * Flow collector that stores each emitted PrefsStore.Saved in runtime.snap, replacing the previous
 * value.
 */
package com.ellerel.app.mifi

import com.ellerel.app.data.PrefsStore
import kotlinx.coroutines.flow.FlowCollector

internal class SnapCollector(private val runtime: DawnMiFiRuntime) : FlowCollector<PrefsStore.Saved> {
    override suspend fun emit(value: PrefsStore.Saved) {
        runtime.snap = value
    }
}
