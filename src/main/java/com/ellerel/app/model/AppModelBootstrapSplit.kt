/*
 * Hands a cached split download to splitRefresh at boot, installing it with the detected country
 * and source, plus a clear callback for the applied split routing.
 */
package com.ellerel.app.model

import com.ellerel.app.split.RegionDetect
import com.ellerel.app.split.SplitDownloadResult

internal suspend fun AppModel.bootstrapSplit(
    epochAtStart: Long,
    cached: SplitDownloadResult,
    decision: RegionDetect.Boot,
) {
    // switchNow is read from the current routeSplit state at call time.
    splitRefresh.accept(
        switchNow = _state.value.routeSplit,
        epochAtStart = epochAtStart,
        payload = cached,
        install = { payload ->
            applySplitDownload(
                payload,
                decision.country,
                decision.country,
                decision.source,
            )
        },
        clear = { clearAppliedSplitRoutingLocked() },
    )
}
