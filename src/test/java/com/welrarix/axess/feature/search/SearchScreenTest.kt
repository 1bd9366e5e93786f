/*
 * Drives the Search tab under Robolectric on a fixed phone-sized screen. One test types a word and
 * taps each of three results: a method, an article and a clinic. For each it checks a line that
 * only that result's screen shows, then goes back. The other test checks the empty-search
 * suggestions, then a query with no matches whose chat button opens the chatbot greeting.
 */
package com.welrarix.axess.feature.search

import com.welrarix.axess.R
import com.welrarix.axess.testing.back
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import com.welrarix.axess.testing.ComposeHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Search tab over the bundled content and the stand-in's clinics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class SearchScreenTest {
    @get:Rule val ui = ComposeHarness()

    @Test
    fun aWordFindsAMethodAnArticleAndAClinicAndEachOpensItsScreen() {
        val activity = ui.launchApp()
        ui.click(str(R.string.tab_search))
        ui.type("clinic")
        // Each result, then a line only its own screen shows.
        val opens = listOf(
            "Injection" to "about 94% in everyday use",
            "Getting tested" to "Usually a urine sample",
            "Central Sexual Health Clinic" to str(R.string.clinics_call_to_book),
        )
        for ((result, screen) in opens) {
            ui.click(result)
            ui.node(screen)
            // Going back must land on Search again, confirmed by its methods heading, so the next
            // result is tapped from the results list and not from the previous detail page.
            activity.back()
            ui.node(str(R.string.search_methods))
        }
    }

    @Test
    fun anEmptySearchSuggestsAndNoResultsOffersTheChatbot() {
        ui.launchApp()
        ui.click(str(R.string.tab_search))
        // Before anything is typed, every entry in AxessSearch.SUGGESTIONS must be on screen.
        AxessSearch.SUGGESTIONS.forEach { ui.node(it) }
        // A query chosen to match nothing, so the no-results state with its chat offer appears.
        ui.type("zzqx")
        ui.click(str(R.string.search_ask_chat))
        ui.node(str(R.string.chat_hello))
    }
}
