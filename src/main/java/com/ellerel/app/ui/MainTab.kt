/*
 * Defines the main navigation tabs, each pairing a label key with a Material icon. The order of
 * the entries is the order values() returns.
 */
package com.ellerel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MainTab(val labelKey: String, val icon: ImageVector) {
    Home("nav.home", Icons.Filled.Home),
    Servers("nav.servers", Icons.Filled.Language),
    Settings("nav.settings", Icons.Filled.Settings),
    Account("nav.account", Icons.Filled.Person),
}

/**
 * The result is just the entry's stored icon property.
 */
internal fun mainTabIcon(tab: MainTab): ImageVector = tab.icon
