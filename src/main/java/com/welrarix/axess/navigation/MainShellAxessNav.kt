/*
 * Implements AxessNav for the main shell by turning each request into a NavHostController call, a
 * write to shared Compose state, or a platform action such as a toast or opening a URL. Day and
 * log requests only set the MutableState holders passed in, so whichever composable owns those
 * states decides what to show. Tab-style pushes go through switchTab, while articles and some
 * actions navigate directly. The act method maps short action keys to routes, or to articles and
 * links from AxessContentRepository.
 */
package com.welrarix.axess.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.welrarix.axess.core.data.AxessContentRepository
import com.welrarix.axess.feature.track.AxessNav
import com.welrarix.axess.feature.track.LogSection
import java.time.LocalDate

class MainShellAxessNav(
    private val navController: NavHostController,
    private val dayDate: MutableState<LocalDate?>,
    private val logSection: MutableState<LogSection?>,
    private val logDate: MutableState<LocalDate?>,
    private val context: Context,
    private val onReplayWelcome: () -> Unit,
) : AxessNav {
    override fun push(route: String) {
        switchTab(navController, route)
    }

    override fun back() {
        navController.popBackStack()
    }

    override fun openDay(date: LocalDate) {
        // Only updates state; RootScreen shows the day sheet while dayDate is set, and clears it
        // on dismiss.
        dayDate.value = date
    }

    override fun openLog(date: LocalDate, section: LogSection?) {
        logSection.value = section
        logDate.value = date
    }

    override fun openUrl(url: String) {
        com.welrarix.axess.core.util.openUrl(context, url)
    }

    override fun openArticle(id: String) {
        // Navigates directly instead of through switchTab, so the article is stacked over the
        // current screen.
        navController.navigate(Routes.contentArticle(id))
    }

    override fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun replayWelcome() {
        onReplayWelcome()
    }

    override fun act(action: String) {
        // Content is loaded on every call, even for keys such as "clinic" or "pep" that don't use
        // it. Keys not listed below do nothing.
        val content = AxessContentRepository.get(context)
        when (action) {
            "clinic" -> navController.navigate("services")
            "ec" -> openArticle(content.emergency.article)
            "ecfind" -> openUrl(content.link("ecFinder"))
            "kit" -> openUrl(content.link("kit"))
            "book" -> openUrl(content.link("book"))
            "pep" -> openArticle("pep")
            "urgent", "contacts" -> switchTab(navController, "contacts")
        }
    }
}
