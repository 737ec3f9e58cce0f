/*
 * Decides which top-level UI to show from the app model's state and, once the app screen is
 * reached, hosts the tabbed main area. AppRoot collects the state, starts bootstrapping on the
 * Boot screen and provides the current language and its layout direction to everything below.
 * Blocking prompts win over the regular screen. MainTabs keeps the selected tab index and draws a
 * navigation rail on television devices or a bottom bar elsewhere. Both layouts hand that index to
 * MainTabBody, which maps it to a screen, and the notification inbox overlays the result.
 */
package com.ellerel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ellerel.app.i18n.LocalAppLanguage
import com.ellerel.app.i18n.getLayoutDirection
import com.ellerel.app.model.AppModel
import com.ellerel.app.model.AppScreen
import com.ellerel.app.model.SessionModel
import com.ellerel.app.ui.screens.AccountScreen
import com.ellerel.app.ui.screens.AuthScreen
import com.ellerel.app.ui.screens.BootScreen
import com.ellerel.app.ui.screens.EmailVerifyScreen
import com.ellerel.app.ui.screens.HomeScreen
import com.ellerel.app.ui.screens.LegalDocScreen
import com.ellerel.app.ui.screens.NotificationsScreen
import com.ellerel.app.ui.screens.PrivacyScreen
import com.ellerel.app.ui.screens.RegionPickerScreen
import com.ellerel.app.ui.screens.ServersScreen
import com.ellerel.app.ui.screens.SettingsScreen
import com.ellerel.app.ui.screens.TunnelModePromptScreen
import com.ellerel.app.ui.theme.DawnColors
import com.ellerel.app.ui.theme.DawnTypography

/**
 * Root composable that reads the app state and chooses a single full-screen destination for it.
 */
@Composable
fun AppRoot(appModel: AppModel, sessionModel: SessionModel) {
    // Any new emission of the model's state recomposes this function and re-evaluates every branch
    // below.
    val app by appModel.state.collectAsState()
    // The Unit key makes this run once each time AppRoot enters composition. The check keeps
    // bootstrap from starting when the state is already past Boot.
    LaunchedEffect(Unit) { if (app.screen == AppScreen.Boot) appModel.bootstrap() }
    // Wire CompositionLocal für t() ohne Parameter + Layout-Richtung der Sprache.
    CompositionLocalProvider(
        LocalAppLanguage provides app.language,
        LocalLayoutDirection provides getLayoutDirection(app.language),
    ) {
        // The region picker goes before the tunnel prompt and the screen switch. Returning from
        // the provider lambda skips everything after it, so nothing else is drawn while the flag
        // is set.
        if (app.regionPickerRequired) {
            RegionPickerScreen(appModel)
            return@CompositionLocalProvider
        }
        // Checked only when no region pick is pending. It hides the normal screen in the same way.
        if (app.tunnelModePromptRequired) {
            TunnelModePromptScreen(appModel)
            return@CompositionLocalProvider
        }
        // The when covers each listed AppScreen value and draws exactly one screen for it.
        when (app.screen) {
            AppScreen.Boot -> BootScreen()
            AppScreen.Privacy -> PrivacyScreen(appModel)
            AppScreen.Auth -> AuthScreen(appModel)
            AppScreen.EmailVerify -> EmailVerifyScreen(appModel)
            AppScreen.Legal -> {
                // While the legal document is shown, the system back action calls closeLegal
                // instead of the default back behaviour.
                BackHandler { appModel.closeLegal() }
                LegalDocScreen(appModel)
            }
            AppScreen.App -> MainTabs(appModel, sessionModel)
        }
    }
}

/**
 * Main tabbed area, shown only for AppScreen.App, with the layout chosen by device type.
 */
@Composable
private fun MainTabs(appModel: AppModel, sessionModel: SessionModel) {
    val lang = LocalAppLanguage.current
    val notifications by appModel.notifications.state.collectAsState()
    val tv = isTelevision()
    // Index into MainTab.entries, starting at 0 for the first entry. Because it lives in remember,
    // it is reset whenever MainTabs leaves composition and comes back.
    var tab by remember { mutableIntStateOf(0) }

    // Runs once per entry into composition and calls onAppear, then refreshCloudAssets, then
    // maybeAutoConnect, in that order, in one coroutine.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        sessionModel.onAppear()
        appModel.refreshCloudAssets()
        sessionModel.maybeAutoConnect()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (tv) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(DawnColors.bg)
                    .padding(horizontal = 28.dp, vertical = 16.dp),
            ) {
                NavigationRail(
                    containerColor = DawnColors.navBg,
                ) {
                    MainTab.entries.forEachIndexed { index, item ->
                        val label = lang.t(item.labelKey)
                        // One remembered interaction source per rail item. It is given to both
                        // tvControlFocus and the item's interactionSource, so both react to the
                        // same focus and press events.
                        val source = rememberTvSource()
                        // Rail labels may wrap to two lines, while bottom-bar labels stay on one
                        // line and are clipped.
                        NavigationRailItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            modifier = Modifier
                                .tvControlFocus(source, RoundedCornerShape(16.dp), true),
                            icon = {
                                Icon(
                                    imageVector = mainTabIcon(item),
                                    contentDescription = label,
                                    modifier = Modifier.size(24.dp),
                                )
                            },
                            label = {
                                Text(
                                    label,
                                    style = DawnTypography.label,
                                    textAlign = TextAlign.Center,
                                    lineHeight = DawnTypography.label.lineHeight,
                                    maxLines = 2,
                                )
                            },
                            alwaysShowLabel = true,
                            colors = NavigationRailItemDefaults.colors(
                                selectedIconColor = DawnColors.accent,
                                selectedTextColor = DawnColors.accent,
                                indicatorColor = DawnColors.bgCard,
                                unselectedIconColor = DawnColors.muted,
                                unselectedTextColor = DawnColors.muted,
                            ),
                            interactionSource = source,
                        )
                    }
                }
                // weight(1f) gives the tab body all the row width the rail leaves free.
                Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 12.dp)) {
                    // onSelect lets a screen inside the body change the selected tab by writing
                    // the same index the rail uses.
                    MainTabBody(tab, appModel, sessionModel, onSelect = { tab = it })
                }
            }
        } else {
            // Non-television layout: the Scaffold hosts the bottom bar and passes in the padding
            // it reserves for it.
            Scaffold(
                bottomBar = {
                    NavigationBar(
                        containerColor = DawnColors.navBg,
                    ) {
                        MainTab.entries.forEachIndexed { index, item ->
                            val label = lang.t(item.labelKey)
                            NavigationBarItem(
                                selected = tab == index,
                                onClick = { tab = index },
                                icon = {
                                    Icon(
                                        imageVector = mainTabIcon(item),
                                        contentDescription = label,
                                        modifier = Modifier.size(24.dp),
                                    )
                                },
                                label = {
                                    Text(
                                        label,
                                        style = DawnTypography.label,
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                        overflow = TextOverflow.Clip,
                                    )
                                },
                                alwaysShowLabel = true,
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = DawnColors.accent,
                                    selectedTextColor = DawnColors.accent,
                                    indicatorColor = DawnColors.bgCard,
                                    unselectedIconColor = DawnColors.muted,
                                    unselectedTextColor = DawnColors.muted,
                                ),
                            )
                        }
                    }
                },
                containerColor = DawnColors.bg,
            ) { padding ->
                Box(modifier = Modifier.padding(padding)) {
                    // Applying the Scaffold padding keeps tab content from being drawn under the
                    // bottom bar.
                    MainTabBody(tab, appModel, sessionModel, onSelect = { tab = it })
                }
            }
        }
        // Benachrichtigungs-Sheet als Overlay über allen Tabs:
        if (notifications.inboxOpen) {
            // Drawn after the tab layout inside the same Box, so it stacks above whichever tab is
            // showing. It closes through the notifications model's closeInbox.
            NotificationsScreen(appModel.notifications, onClose = { appModel.notifications.closeInbox() })
        }
    }
}

/**
 * Maps the tab index to a screen. The index must lie in 0 until MainTab.entries.size, or the
 * lookup throws IndexOutOfBoundsException.
 */
@Composable
private fun MainTabBody(
    tab: Int,
    appModel: AppModel,
    sessionModel: SessionModel,
    onSelect: (Int) -> Unit,
) {
    when (MainTab.entries[tab]) {
        // The Home screen's settings callback selects MainTab.Account by its ordinal. An enum's
        // ordinal equals its position in entries, so it uses the same indexing as the navigation
        // items.
        MainTab.Home -> HomeScreen(
            appModel,
            sessionModel,
            onOpenSettings = { onSelect(MainTab.Account.ordinal) },
        )
        MainTab.Servers -> ServersScreen(appModel, sessionModel)
        MainTab.Settings -> SettingsScreen(appModel, sessionModel)
        MainTab.Account -> AccountScreen(appModel, sessionModel)
    }
}
