package com.welrarix.axess.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Opens [route]. A tab's route (see [TabDestination]) pops back to the graph's start, saving the
 * left tab's stack and restoring the chosen one's, except for the start (Home) itself, which shows
 * Home; any other route is pushed on the current stack.
 */
fun switchTab(navController: NavHostController, route: String) {
    if (TabDestination.entries.none { it.route == route }) {
        navController.navigate(route)
        return
    }
    navController.navigate(route) {
        val start = navController.graph.findStartDestination()
        popUpTo(start.id) { saveState = true }
        launchSingleTop = true
        restoreState = start.route != route
    }
}
