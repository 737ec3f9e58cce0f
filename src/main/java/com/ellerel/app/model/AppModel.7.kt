package com.ellerel.app.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ellerel.app.cloud.CloudApi
import com.ellerel.app.cloud.CloudException
import com.ellerel.app.data.PrefsStore
import com.ellerel.app.data.SecretStore
import com.ellerel.app.share.RouterNodeRouting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Another copy of AppModel (an AndroidViewModel variant) whose members name classes the app does
// not have (see README, "Left out of the build"); renamed so it does not redeclare AppModel.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = PrefsStore(application)
    private val secrets = SecretStore(application)
    private val _state = MutableStateFlow(
        AppUiState(
            homeUxMode = HomeUxMode.CLASSIC,
            reachProfile = null,
            useRouterRealIp = false,
            socksPort = AppConfig.LOCAL_SOCKS_PORT,
            httpPort = AppConfig.LOCAL_HTTP_PORT,
        ),
    )
    val state: StateFlow<AppUiState> = _state

    private val api = CloudApi(prefs)
    /**
     * The language is read through a lambda, so the importer always sees the current language
     * rather than the one at construction.
     */
    private val yamlImporter = YamlImportManager(
        application,
        prefs,
        _state,
        { _state.value.language },
        { url -> api.importSubscription(url) },
    )
}
