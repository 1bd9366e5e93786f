/*
 * Tests the Info tab by building MainActivity with a route extra, after writing onboarding state
 * that skips the welcome, the tour and the feedback prompt. Compose nodes are found through the
 * harness. CMS rich text is drawn by TextViews, so it is checked by walking the View tree. A route
 * can carry an articleSlug and a focus to open an article or the guides hub directly. StubServer
 * serves the CMS pages; one test fails its pages path to check bundled content and the built-in
 * fallbacks, then restores the path in finally.
 */
package com.welrarix.axess.feature.info

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Info tab from MainActivity: library, CMS article, STI condition, guides, toolkit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class InfoTabTest {
    @get:Rule val ui = ComposeHarness()

    /** Starts the app past onboarding, the tour and the feedback prompt, on the Info tab. */
    private fun openInfo(route: String = "info"): MainActivity {
        // The application is fetched here so that the onboarding store is written before the
        // activity starts and reads it.
        val app = ApplicationProvider.getApplicationContext<AxessApplication>()
        runBlocking {
            // This marks onboarding complete for the region liverpool and the language en, with
            // the optional fields left null.
            app.onboardingStore.complete("liverpool", "en", null, null, null, null, System.currentTimeMillis())
            app.onboardingStore.markAppTourSeen()
            app.onboardingStore.markFeedbackPromptHandled()
        }
        val intent = Intent(app, MainActivity::class.java).putExtra("route", route)
        // setup takes the activity through create, start and resume, so the routed screen is up
        // when this returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** The text of the platform TextViews on screen (CMS rich text is drawn by TextViews). */
    private fun viewTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Idling first lets pending composition and layout settle; the whole window's TextViews are
     * then searched for the substring.
     */
    private fun showsRich(activity: MainActivity, text: String): Boolean {
        ui.idle()
        return viewTexts(activity.window.decorView).any { it.contains(text) }
    }

    @Test
    fun infoTabListsTheCategoriesAndTheToolkit() {
        // Starting on home and clicking Info checks that the tab itself opens the library.
        openInfo(route = "home")
        ui.click("Info")
        listOf("Contraception", "Staying safe", "STIs", "Relationships", "Wellbeing", "Support", "Walkthrough guides")
            .forEach { ui.node(it) }
        // The toolkit sits below the categories, so scrolling to it also checks that it is listed.
        ui.scrollTo("Sexual health toolkit")
    }

    @Test
    fun categoryShowsMethodsBundledArticlesAndCmsExtras() {
        openInfo()
        ui.click("Contraception Methods")
        ui.node("The methods")
        ui.node("Combined pill")
        ui.node("Choosing a method")
        // The CMS extras come after the methods and the bundled articles, so they are reached only
        // by scrolling.
        ui.scrollTo("More on this")
        ui.scrollTo("The implant")
    }

    @Test
    fun cmsArticleShowsTitleSummaryBodyAndBlocks() {
        val activity = openInfo()
        ui.click("STIs")
        ui.scrollTo("Getting tested for STIs")
        ui.click("Getting tested for STIs")
        ui.node("Getting tested for STIs")
        // The summary and body arrive from the server as rich text, so the test waits for both to
        // appear in TextViews.
        ui.waitUntil("summary and body") {
            showsRich(activity, "Where and how to get a free, confidential test.") &&
                showsRich(activity, "Many STIs have no symptoms, so regular testing matters.")
        }
        ui.scrollTo("Myth")
        // The blocks below the body, a numbered step and a myth, show only after scrolling.
        assertTrue(showsRich(activity, "2. Take the sample"))
        assertTrue(showsRich(activity, "Most STIs have no symptoms."))
    }

    @Test
    fun stiConditionShowsSymptomsAndTesting() {
        val activity = openInfo()
        ui.click("STIs")
        ui.scrollTo("Chlamydia")
        ui.click("Chlamydia")
        ui.node("Signs & symptoms")
        ui.waitUntil("symptoms") { showsRich(activity, "Pain when peeing") }
        ui.scrollTo("Testing")
        assertTrue(showsRich(activity, "Urine test or swab"))
    }

    @Test
    fun bundledArticleOpensFromTheGuidesHub() {
        // An empty articleSlug with focus tracker-guides opens the guides hub directly.
        openInfo(route = "info?articleSlug=&focus=tracker-guides")
        ui.node("Watch the welcome again")
        ui.click("Tracking your pill")
        ui.waitUntil("guide article") { !ui.shows("Watch the welcome again") }
        ui.node("Tracking your pill")
    }

    @Test
    fun toolkitOpensAndShareSendsTheContentUri() {
        val activity = openInfo()
        ui.scrollTo("Sexual health toolkit")
        ui.click("Sexual health toolkit")
        // Robolectric has no PDF engine: the toolkit shows its own unavailable text there.
        ui.waitUntil("toolkit pages or unavailable") { ui.shows("Page 1 of 4") || ui.shows("can't be opened") }
        ui.click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual SEND intent, which it carries in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        assertEquals(
            Uri.parse("content://com.welrarix.axess.toolkit/toolkit/sexual_health_toolkit.pdf"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java),
        )
        // The read grant lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun withTheServerDownTheLibraryKeepsBundledContentAndFallbackArticles() {
        // The pages path fails before launch, so the library never loads from the server.
        StubServer.fail("/api/v2/pages/")
        try {
            // A slug opens its article once the library has loaded: here the built-in fallback.
            val activity = openInfo(route = "info?articleSlug=emergency-contraception&focus=")
            ui.node("Emergency contraception")
            ui.waitUntil("fallback body") { showsRich(activity, "Use the NHS finder above") }
            ui.node("Find emergency contraception")
            ui.click("Info")
            ui.click("STIs")
            ui.node("Getting tested")
            // With no server there are no CMS extras and no STI conditions, only bundled content.
            assertFalse(ui.shows("More on this"))
            assertFalse(ui.shows("Chlamydia"))
        } finally {
            StubServer.recover()
        }
    }
}
