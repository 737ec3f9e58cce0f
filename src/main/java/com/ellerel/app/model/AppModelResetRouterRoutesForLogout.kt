/*
 * Resets router split routing and discards any exception the reset throws.
 */
package com.ellerel.app.model

import com.ellerel.app.share.RouterSplitRouting

internal fun resetRouterRoutesForLogout() {
    runCatching { RouterSplitRouting.reset() }
}
