package com.ellerel.app.dns

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.ellerel.app.R
import com.ellerel.app.i18n.AppLanguage
import com.ellerel.app.i18n.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * DNS self-test outcome for the user: the Home banner holds the UiText key `dns.alert.<kind>`;
 * while the app is in the background an alert is posted as a notification instead.
 * Each (kind, network) alerts once until the kind is cleared.
 */
object DnsHealth {
    private val gate = DnsAlertGate()
    private val _banner = MutableStateFlow<String?>(null)
    val banner: StateFlow<String?> = _banner.asStateFlow()

    @Volatile private var language = AppLanguage.En
    @Volatile private var foreground = false

    fun setLanguage(lang: AppLanguage) { language = lang }

    fun setForeground(on: Boolean) { foreground = on }

    fun dismissBanner() { _banner.value = null }

    fun alert(ctx: Context?, kind: String, networkHandle: String) {
        if (!gate.shouldAlert(kind, networkHandle)) return
        val key = "dns.alert.$kind"
        _banner.value = key
        if (foreground || ctx == null) return
        val n = NotificationCompat.Builder(ctx, ctx.getString(R.string.vpn_notification_channel))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(UiText.t(language, "dns.alert.title"))
            .setContentText(UiText.t(language, key))
            .setAutoCancel(true)
            .build()
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(notificationId(kind), n) }
    }

    fun clear(ctx: Context?, kind: String) {
        if (!gate.clear(kind)) return
        _banner.compareAndSet("dns.alert.$kind", null)
        runCatching { ctx?.getSystemService(NotificationManager::class.java)?.cancel(notificationId(kind)) }
    }

    private fun notificationId(kind: String) = 0x444e5300 + (kind.hashCode() and 0xff)
}
