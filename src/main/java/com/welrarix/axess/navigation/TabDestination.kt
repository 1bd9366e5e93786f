/*
 * Defines the five primary tabs, each pairing a route with a label string resource and an icon, in
 * the order Profile, Info, Home, Services, Search. matches decides whether a reported destination
 * route belongs to a tab.
 */
package com.welrarix.axess.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector

import com.welrarix.axess.R

/**
 * The five primary tab destinations.
 */
enum class TabDestination(
    val route: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
) {
    PROFILE(route = Routes.PROFILE, labelRes = R.string.tab_profile, icon = Icons.Outlined.Person),
    INFO(route = Routes.info(), labelRes = R.string.tab_info, icon = Icons.AutoMirrored.Outlined.MenuBook),
    HOME(route = Routes.HOME, labelRes = R.string.tab_home, icon = Icons.Outlined.Home),
    /**
     * This tab's route is CONTACTS, not Routes.SERVICES, so matches compares against the contacts
     * route.
     */
    SERVICES(route = Routes.CONTACTS, labelRes = R.string.tab_services, icon = Icons.Outlined.Phone),
    SEARCH(route = Routes.SEARCH, labelRes = R.string.tab_search, icon = Icons.Outlined.Search);

    /**
     * INFO compares against INFO_PATTERN because its own route holds filled-in empty query values
     * that differ from the pattern string. A null route matches no tab.
     */
    fun matches(destinationRoute: String?) = when (this) {
        INFO -> destinationRoute == Routes.INFO_PATTERN
        else -> destinationRoute == route
    }
}
