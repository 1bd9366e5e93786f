/*
 * Launches MainActivity under Robolectric and walks what comes before the tabs by localized
 * strings: the welcome steps, the privacy gate, the returning user's go-to-app screen and the
 * feedback prompt. Each test starts from onboardingStore.reset(). welcomeDone instead writes a
 * finished welcome dated daysAgo days back, so a test can begin as a returning user. Assertions
 * read the stored onboarding state, and the last test reads the analytics events StubServer
 * received.
 */
package com.welrarix.axess.feature.welcome

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.R
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.stubs.StubServer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** What opens before the tabs, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class WelcomeTest {
    /**
     * As a rule, it starts StubServer and collects Compose roots before each test.
     */
    @get:Rule val ui = ComposeHarness()
    private val app = ApplicationProvider.getApplicationContext<AxessApplication>()
    private fun s(id: Int) = app.getString(id)
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The store outlives a test in this JVM, so each starts as a fresh install.
    @Before fun freshInstall() = runBlocking { app.onboardingStore.reset() }

    private fun welcomeDone(daysAgo: Long = 0, ageGroup: String? = null) = runBlocking {
        // 86_400_000 ms is one day, so daysAgo = 31 dates the welcome 2_678_400_000 ms before now.
        // Privacy stays unacknowledged unless a test sets it.
        app.onboardingStore.completeWelcome("halton", "en", emptySet(), System.currentTimeMillis() - daysAgo * 86_400_000L, ageGroup)
    }

    @Test fun aFirstStartWalksTheWelcomeToHomeAndStoresTheChoices() {
        launch()
        ui.click("Español")
        ui.click(s(R.string.welcome_get_started))
        // This choice is what later reads back as privacyAcknowledged = true.
        ui.click(s(R.string.privacy_dont_show_again))
        ui.click(s(R.string.welcome_continue))
        // Region: Continue stays off until a region is picked.
        ui.node(s(R.string.welcome_region_title))
        // The button is still found through its click action, and the Disabled property shows it
        // is off.
        assertTrue(SemanticsProperties.Disabled in ui.clickable(s(R.string.welcome_continue)).config)
        ui.click("Halton")
        ui.click(s(R.string.welcome_continue))
        ui.click(s(R.string.welcome_age_16_19))
        ui.click(s(R.string.welcome_continue))
        ui.click(s(R.string.welcome_interest_prep))
        ui.click(s(R.string.welcome_continue))
        ui.click(s(R.string.welcome_continue))
        ui.click(s(R.string.welcome_go_to_app))
        ui.node(s(R.string.home_record_today))
        val state = runBlocking { app.onboardingStore.state.first() }
        // "es" comes from tapping Español, "16-19" from the age step and "prep" from the interest
        // chip.
        assertEquals(listOf("halton", "es", "16-19", setOf("prep"), true, true),
            listOf(state.regionId, state.languageCode, state.ageGroup, state.interests, state.privacyAcknowledged, state.isCompleted))
    }

    @Test fun aRestartSkipsTheWelcomeFlow() {
        welcomeDone()
        launch()
        // A finished welcome leaves only the go-to-app screen, but the privacy gate still follows,
        // because welcomeDone does not acknowledge it.
        ui.click(s(R.string.welcome_go_to_app))
        assertFalse(ui.shows(s(R.string.welcome_get_started)))
        ui.click(s(R.string.privacy_continue))
        ui.node(s(R.string.home_record_today))
    }

    @Test fun afterMoreThanFiveMinutesAwayThePrivacyGateShowsAgain() {
        welcomeDone()
        val activity = launch()
        ui.click(s(R.string.welcome_go_to_app))
        ui.click(s(R.string.privacy_continue))
        ui.node(s(R.string.home_record_today))
        activity.pause().stop()
        // Four minutes away is under the limit, so home returns without the gate. The later
        // six-minute absence is over it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        activity.restart().resume()
        ui.node(s(R.string.home_record_today))
        activity.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        activity.restart().resume()
        ui.click(s(R.string.welcome_go_to_app))
        ui.node(s(R.string.privacy_title))
    }

    @Test fun thirtyDaysInTheFeedbackPromptAsksOnceAndNotNowMarksItHandled() {
        // 31 days is past the thirty named in the test. Privacy is acknowledged first so no gate
        // stands before the prompt.
        welcomeDone(daysAgo = 31)
        runBlocking { app.onboardingStore.setPrivacyAcknowledged(true) }
        launch()
        ui.click(s(R.string.welcome_go_to_app))
        ui.node(s(R.string.feedback_prompt_title))
        ui.click(s(R.string.action_not_now))
        // Not now stores the handled flag asynchronously, so the test waits on the store rather
        // than reading it once.
        ui.waitUntil("prompt handled") { runBlocking { app.onboardingStore.state.first().feedbackPromptHandled } }
        assertFalse(ui.shows(s(R.string.feedback_prompt_title)))
    }

    @Test fun aRestartSendsAppOpenAndLaterEventsCarryTheSavedRegionAndAgeGroup() {
        welcomeDone(daysAgo = 31, ageGroup = "13-15")
        runBlocking { app.onboardingStore.setPrivacyAcknowledged(true) }
        // StubServer keeps events from earlier tests, so only those after this count are examined.
        val before = StubServer.analyticsEvents().size
        launch()
        ui.click(s(R.string.welcome_go_to_app))
        ui.click(s(R.string.action_give_feedback))
        ui.type("Easy to use")
        ui.click(s(R.string.action_send))
        // Recomputed on every call as events keep arriving. associateBy keeps the last event of
        // each name.
        val sent = { StubServer.analyticsEvents().drop(before).associateBy { it["event_name"]!!.jsonPrimitive.content } }
        ui.waitUntil("feedback_submitted recorded") { "feedback_submitted" in sent() }
        assertTrue("app_open" in sent())
        // Both values come from the saved welcome, not from anything entered in this session.
        assertEquals(listOf("halton", "13-15"), listOf("region", "age_group").map { sent().getValue("feedback_submitted")[it]!!.jsonPrimitive.content })
    }
}
