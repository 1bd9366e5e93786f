package com.welrarix.axess.navigation

import androidx.navigation.NavHostController

/** Routes the info screen's focus to its destination. */
fun navigateToFocus(focus: String, navController: NavHostController) {
    // Unrecognised focus values do nothing; "sti" maps to the "stis" category.
    when (focus) {
        "sti" -> navController.navigate(Routes.libraryCategory("stis"))
        "tracker-guides" -> navController.navigate("guides")
    }
}
