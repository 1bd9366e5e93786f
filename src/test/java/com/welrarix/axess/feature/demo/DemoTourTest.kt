/*
 * Drives the demo tour through MainActivity. Each test launches the app, optionally seeds data of
 * its own, starts the tour from the Profile tab and waits until the sample data reaches the
 * tracker store. Tests then step with Next, jump through the chapter picker, or close the tour.
 * They check the captions, the step counter, the screen each step opens and, through StubServer,
 * the narration text requested for each caption. Store flows are read with runBlocking on their
 * first value, and MediaPlayer gets a fixed duration so that narration finishes predictably.
 */
package com.welrarix.axess.feature.demo

import androidx.compose.ui.semantics.SemanticsActions
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.R
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.axess.testing.app
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import com.welrarix.axess.testing.tap
import com.welrarix.stubs.StubServer
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The demo tour from MainActivity: started from the profile, stepped, a chapter picked, closed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class DemoTourTest {
    @get:Rule val ui = ComposeHarness()
    /**
     * This is a getter so that each use reads the tracker store of the current test's application.
     */
    private val store get() = app.trackerStore

    // The speaker: every narration plays for 300 ms.
    @Before fun speaker() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }

    /**
     * Starts the tour from the profile (a step then lasts until the test moves on) and waits for
     * the seeding to end, whose store writes would otherwise outlive the test's main looper.
     */
    private fun startDemo(seed: suspend AxessApplication.() -> Unit = {}) {
        ui.launchApp(seed = seed)
        app.demoCoordinator.stepDuration = 600.0
        ui.tap(str(R.string.tab_profile))
        // The start button lies below the fold, so it is scrolled into view before it is tapped.
        ui.scrollTo(str(R.string.profile_start_demo))
        ui.tap(str(R.string.profile_start_demo))
        // A non-empty CHC log list is the signal that the sample data has reached the store.
        ui.waitUntil("sample data seeded") { runBlocking { store.chcLogs.first().isNotEmpty() } }
    }

    @Test
    fun startingFromTheProfileSeedsSampleDataShowsTheFirstCaptionAndGoesHome() {
        startDemo()
        ui.node(str(R.string.demo_step_01))
        // The format filled with 1 and 3 is the counter for step one of a three-step chapter.
        ui.node(str(R.string.demo_step_format, 1, 3))
        ui.waitUntil("home opens") { !ui.shows(str(R.string.profile_start_demo)) && ui.shows(str(R.string.home_headline_hello)) }
        runBlocking {
            // The expected counts per collection are 8 cycle days, 1 Depo injection, 5 PrEP doses
            // and 1 CHC log.
            assertEquals(listOf(8, 1, 5, 1), listOf(store.cycleLogs, store.depoInjections, store.prepLogs, store.chcLogs).map { it.first().size })
        }
    }

    @Test
    fun nextStepsThroughTheChapterNarratingEachCaptionThenOpensTheChatbotWithItsFieldBelowTheCaption() {
        // Voice requests already on the server are counted first, so only this test's narration is
        // compared.
        val before = StubServer.voiceRequests().size
        startDemo()
        val captions = listOf(R.string.demo_step_01, R.string.demo_step_02, R.string.demo_step_03).map { str(it) }
        captions.forEachIndexed { i, caption ->
            if (i > 0) ui.tap(str(R.string.action_next))
            ui.node(caption)
            ui.node(str(R.string.demo_step_format, i + 1, 3))
            ui.waitUntil("narration of step ${i + 1}") {
                // The narrated texts that match captions must equal the captions so far, in order.
                // After step 2 that is the first two captions, so a missing, repeated or reordered
                // narration fails the wait.
                StubServer.voiceRequests().drop(before).map { it["text"]!!.jsonPrimitive.content }.filter { it in captions } == captions.take(i + 1)
            }
        }
        ui.tap(str(R.string.action_next))
        ui.node(str(R.string.demo_step_04))
        // The fourth Next leaves the three-step chapter and opens the chatbot, whose greeting must
        // show.
        ui.node(str(R.string.chat_hello))
        // The surface covers the tab bar: the field lies between the caption card and the window's bottom.
        val field = ui.waitFor("the field") { ui.nodes().firstOrNull { SemanticsActions.SetText in it.config } }.boundsInWindow
        assertTrue(field.top >= ui.clickable(str(R.string.demo_close)).boundsInWindow.bottom)
        assertTrue(field.bottom <= app.resources.displayMetrics.heightPixels)
    }

    @Test
    fun pickingAChapterJumpsToIt() {
        startDemo()
        ui.node(str(R.string.demo_step_01))
        ui.tap(str(R.string.demo_chapters))
        // Chapter titles sit in a scrolling list, so the period chapter is scrolled to before it
        // is clicked.
        ui.scrollTo(str(R.string.demo_chapter_period_title))
        ui.click(str(R.string.demo_chapter_period_title))
        ui.node(str(R.string.demo_step_10))
        // The jump lands on step 10, shown as step 1 of 4 in its chapter, with the calendar screen
        // open.
        ui.node(str(R.string.demo_step_format, 1, 4))
        ui.node(str(R.string.calendar_intro))
    }

    @Test
    fun theLastStepEndsOnHome() {
        startDemo()
        ui.tap(str(R.string.demo_chapters))
        ui.scrollTo(str(R.string.demo_chapter_diary_subtitle))
        ui.click(str(R.string.demo_chapter_diary_subtitle))
        ui.node(str(R.string.diary_intro))
        // Eight Next taps walk steps 25 to 32 of the diary chapter, and each caption must show in
        // turn.
        listOf(R.string.demo_step_25, R.string.demo_step_26, R.string.demo_step_27, R.string.demo_step_28, R.string.demo_step_29,
            R.string.demo_step_30, R.string.demo_step_31, R.string.demo_step_32).forEach {
            ui.tap(str(R.string.action_next))
            ui.node(str(it))
        }
        // After the last step the tour ends on Home, and the diary screen must then disappear.
        ui.node(str(R.string.home_record_today))
        ui.waitUntil("the diary gone") { !ui.shows(str(R.string.diary_intro)) }
    }

    @Test
    fun closingRemovesTheSampleDataAndLeavesYourOwn() {
        // A light-flow day three days back is the user's own entry, saved before the tour starts,
        // which closing must keep.
        val own = CycleDayLog(LocalDate.now().minusDays(3).toEpochDay(), flow = FlowLevel.LIGHT)
        startDemo { trackerStore.saveCycleLog(own) }
        // The five seeded PrEP doses are present before today's own dose is saved.
        assertEquals(5, runBlocking { store.prepLogs.first().size })
        // Today's dose logged during the tour replaces the sample one and stays.
        val today = LocalDate.now().toEpochDay()
        // Off the main thread: the seeding's last write may still hold the store's lock there.
        val saving = CoroutineScope(Dispatchers.IO).launch { store.savePrepLog(PrepDoseLog(today)) }
        // The tour is closed only after the save completes, so today's dose is in the store when
        // the sample data is removed.
        ui.waitUntil("your dose saved") { saving.isCompleted }
        ui.tap(str(R.string.demo_close))
        ui.waitUntil("sample data removed") {
            runBlocking { store.depoInjections.first().isEmpty() && store.chcLogs.first().isEmpty() }
        }
        // Only the user's own cycle log remains, and the single PrEP dose left is today's.
        assertEquals(listOf(own), runBlocking { store.cycleLogs.first() })
        assertEquals(listOf(today), runBlocking { store.prepLogs.first().map { it.epochDay } })
        // Both the caption and the Close button have gone, so the tour's overlay is closed.
        assertFalse(ui.shows(str(R.string.demo_step_01)))
        assertFalse(ui.shows(str(R.string.demo_close)))
    }
}
