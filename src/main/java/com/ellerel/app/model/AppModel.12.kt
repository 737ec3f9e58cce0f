package com.ellerel.app.model

import android.content.Context
import android.util.Log
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.decoy.DecoyController
import com.ellerel.app.split.CachedSplitProfile
import com.ellerel.app.split.ProfileFetchKind
import com.ellerel.app.split.ServerProbeTargets
import com.ellerel.app.split.SplitCountries
import com.ellerel.app.split.SplitDownloadResult
import com.ellerel.app.split.SplitDownloader
import com.ellerel.app.split.SplitGate
import com.ellerel.app.split.SplitRefreshPlan
import com.ellerel.app.split.SplitRefreshSession
import com.ellerel.app.split.SplitStatusLine
import com.ellerel.app.split.SplitStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Another copy of AppModel (a plain class over AppPrefs) whose members name classes the app does
// not have (see README, "Left out of the build"); renamed so it redeclares neither AppModel nor
// AppModel.7.kt's AppViewModel.
class AppSplitModel(
    private val appContext: Context,
    private val prefs: AppPrefs,
) {
    private val api = CloudApi(prefs)
    internal val splitRefresh = SplitRefreshSession()

    internal val _state = MutableStateFlow(AppUiState(vpnRunning = VpnLink.running))
    val state: StateFlow<AppUiState> = _state
}
