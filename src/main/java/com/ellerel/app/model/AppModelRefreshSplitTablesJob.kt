/*
 * Delegates straight to refreshSplitTablesLocked, passing the reason through unchanged.
 */
package com.ellerel.app.model

internal suspend fun AppModel.refreshSplitTablesJob(reason: String) {
    refreshSplitTablesLocked(reason)
}
