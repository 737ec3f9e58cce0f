/*
 * Does nothing but call refreshCloudAssets on the model, then returns.
 */
package com.ellerel.app.model

internal suspend fun AppModel.routeAfterPrivacy() {
    refreshCloudAssets()
}
