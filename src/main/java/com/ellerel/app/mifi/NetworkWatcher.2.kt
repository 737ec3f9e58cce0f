package com.ellerel.app.mifi

import android.net.ConnectivityManager

/**
 * Overrides no callbacks, so every network event falls to the base no-ops.
 */
class NetworkWatcher : ConnectivityManager.NetworkCallback()
