/*
 * Hosts the Compose UI and connects the shared session model to Android's VPN consent flow. In
 * onCreate it installs a callback on the session model that either starts the VPN service at once
 * or opens the system consent screen, keeping the config json until the result comes back. The
 * result handler then starts the service or reports an error. onDestroy removes the callback only
 * if it is still the one this instance installed.
 */
package com.ellerel.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ellerel.app.i18n.StatusCopy
import com.ellerel.app.mifi.RouterDevice
import com.ellerel.app.ui.AppRoot
import com.ellerel.app.ui.theme.ElleRelTheme
import com.ellerel.app.vpn.VpnBridge
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** Config json held while the VPN consent dialog is showing. */
    private var pendingConfigJson: String? = null

    /** The permission callback this instance installed on the session model. */
    private var installedVpnRequester: ((String) -> Unit)? = null

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A new activity instance starts with a null field, so the value held on VpnBridge is
            // used as the fallback.
            val json = pendingConfigJson ?: VpnBridge.pendingConfigJson
            if (!json.isNullOrBlank()) {
                val app = application as ElleRelApp
                app.sessionModel.startVpnService(json)
            }
        } else {
            // Denial is reported as an encoded status key rather than plain text.
            VpnBridge.setError(StatusCopy.encode("err.need_vpn"))
        }
        // Cleared on both outcomes so a later result cannot start the VPN with an old config.
        pendingConfigJson = null
    }

    /** The result is ignored; the VPN flow does not wait on notification permission. */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as ElleRelApp

        // Router management starts only when the test extra is set and enabling the emulator
        // simulation returns true.
        if (intent.getBooleanExtra("dawnvpn.test.router", false)) {
            if (RouterDevice.enableEmulatorSimulation()) {
                app.startRouterManagement()
            }
        }

        app.sessionModel.requestVpnPermission = { json ->
            pendingConfigJson = json
            try {
                // prepare returns null when consent was already granted, so the service starts
                // without showing a dialog.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    vpnPermission.launch(intent)
                } else {
                    app.sessionModel.startVpnService(json)
                }
            } catch (_: ActivityNotFoundException) {
                // With no activity to show the consent screen, the stored json is dropped and the
                // session model handles the failure.
                pendingConfigJson = null
                app.sessionModel.onVpnConsentUnavailable()
            }
        }
        // The same lambda reference is kept so onDestroy can compare by identity instead of
        // clearing a newer activity's callback.
        installedVpnRequester = app.sessionModel.requestVpnPermission
        maybeRequestNotificationPermission()
        // Sync the app's locale state from the current configuration.
        app.notifyLocaleFrom(resources.configuration)
        setContent {
            ElleRelTheme {
                AppRoot(
                    app.appModel,
                    app.sessionModel,
                )
            }
        }

        // Run reassertAfterUnlock() each time the activity reaches STARTED.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.sessionModel.reassertAfterUnlock()
            }
        }
    }

    override fun onDestroy() {
        val app = application as ElleRelApp
        // Drop this instance's callback unless a newer activity has already replaced it.
        if (app.sessionModel.requestVpnPermission === installedVpnRequester) {
            app.sessionModel.requestVpnPermission = null
        }
        installedVpnRequester = null
        super.onDestroy()
    }

    /** Ask for POST_NOTIFICATIONS on API 33+ if it is not granted yet. */
    private fun maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The callback ignores the answer, so a denial changes nothing here.
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

}
