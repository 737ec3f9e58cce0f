/*
 * Forwards to AppModel.refreshAccount; being suspend, it must be called from a coroutine.
 */
package com.ellerel.app.ui.screens

import com.ellerel.app.model.AppModel

internal suspend fun refreshAccountEntitlements(appModel: AppModel) {
    appModel.refreshAccount()
}
