/*
 * Resolves an article slug through the info ViewModel and opens that article's detail screen in
 * place of the info screen.
 */
package com.welrarix.axess.navigation

import androidx.navigation.NavHostController
import com.welrarix.axess.feature.info.InfoViewModel

/** Opens an article detail by slug, replacing the info screen. */
fun openArticleDetail(articleSlug: String, vm: InfoViewModel, navController: NavHostController) {
    // A blank slug, or one that matches no article, returns without navigating.
    if (articleSlug.isBlank()) return
    val article = vm.findArticleBySlug(articleSlug) ?: return
    navController.navigate(Routes.articleDetail(article.id)) {
        // Pops the info route inclusively but saves its state, so Back from the detail doesn't
        // land on info.
        popUpTo("info?articleSlug={articleSlug}&focus={focus}") {
            inclusive = true
            saveState = true
        }
        launchSingleTop = true
    }
}
