/*
 * Robolectric UI tests of the calendar opened from Home's Calendar tile in MainActivity. Each test
 * goes through openCalendar, which wipes and reseeds the shared stores before building the
 * activity, so seeded records exist on first draw. Cells are found by a content description that
 * starts with the localized full date, and cellText reads what a cell announces. The tests cover
 * markers for bleeding, pills and pain, month navigation, filters and the day sheet. They also
 * cover saving or clearing a day in the log sheet, with the result echoed on Home.
 */
package com.welrarix.axess.feature.track

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.R
import com.welrarix.axess.core.data.CocPillLog
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.testing.ComposeHarness
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The calendar, the day sheet and the log sheet from MainActivity (Home's Calendar tile). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class CalendarScreenTest {
    @get:Rule val ui = ComposeHarness()
    private val app: AxessApplication get() = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now()
    /**
     * Seeded records use the 1st of the current month so they fall in the month shown on opening.
     */
    private val first = today.withDayOfMonth(1)

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Someone who finished the welcome ([interests]) with [seed]'s records opens the calendar. */
    private fun openCalendar(interests: Set<String> = emptySet(), seed: suspend AxessApplication.() -> Unit = {}): MainActivity {
        runBlocking {
            // The stores' DataStores outlive a test within the run.
            app.onboardingStore.reset()
            app.trackerStore.clearAll()
            app.onboardingStore.completeWelcome("liverpool", "en", interests, System.currentTimeMillis(), "20-25")
            app.onboardingStore.setPrivacyAcknowledged(true)
            // seed runs with the application as receiver inside the same runBlocking, so its
            // records are stored before the activity is built.
            app.seed()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The welcome shown on opening is passed first, then Home's Calendar tile is tapped.
        // Waiting for the intro makes sure the calendar is showing before the test acts.
        ui.click(str(R.string.welcome_go_to_app))
        ui.click(str(R.string.home_calendar))
        ui.node(str(R.string.calendar_intro))
        return activity
    }

    /** The calendar cell of [date]: its description starts with the full date. */
    private fun cell(date: LocalDate): SemanticsNode {
        // Formats the date in the default locale, day without padding, full month name, four-digit
        // year.
        val name = date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault()))
        return ui.waitFor("cell $name") {
            // A description counts if it is the bare date or the date followed by a comma and more
            // detail. waitFor retries until such a cell is composed.
            ui.nodes().firstOrNull { n ->
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it == name || it.startsWith("$name,") } == true
            }
        }
    }

    private fun cellText(date: LocalDate) = ui.textOf(cell(date))

    private fun month(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))

    @Test
    fun showsThisMonthWithBleedingAndPillDaysMarkedAndTheTutorialOnce() {
        openCalendar {
            saveCycleLogAt(first)
            trackerStore.updateAxessProfile { it.copy(methods = listOf("combined-pill")) }
            trackerStore.saveCocLog(CocPillLog(today.toEpochDay()))
        }
        ui.node(month(today))
        // The seeded medium flow on the 1st must be announced as bleeding in that cell.
        assertTrue(cellText(first).contains(str(R.string.calendar_a11y_bleeding)))
        assertTrue(cellText(today).contains(str(R.string.calendar_key_pill_taken)))
        // The calendar tutorial shows on opening; OK dismisses it and the test waits until its
        // title is gone.
        ui.click(str(R.string.track_ok))
        ui.waitUntil("tutorial gone") { !ui.shows(str(R.string.welcome_howto_calendar_title)) }
    }

    @Test
    fun nextAndPreviousChangeTheMonth() {
        openCalendar()
        // One step forward then two back ends one month before the current one, exercising both
        // buttons.
        ui.click(str(R.string.calendar_next_month))
        ui.node(month(first.plusMonths(1)))
        ui.click(str(R.string.calendar_previous_month))
        ui.click(str(R.string.calendar_previous_month))
        ui.node(month(first.minusMonths(1)))
    }

    @Test
    fun aFilterHidesItsCategory() {
        openCalendar { trackerStore.saveCocLog(CocPillLog(today.toEpochDay())) }
        val taken = str(R.string.calendar_key_pill_taken)
        assertTrue(cellText(today).contains(taken))
        ui.click(CalendarCategory.PILLS.label)
        // The Pills filter chip toggles that category off. The check polls because the cell
        // updates after recomposition.
        ui.waitUntil("pill marker hidden") { !cellText(today).contains(taken) }
    }

    @Test
    fun tappingADayOpensItsSheetWithWhatWasLogged() {
        openCalendar { saveCycleLogAt(first) }
        ui.click(cell(first))
        ui.node(str(R.string.bleeding_medium_hint))
        // The seeded pain of 4 is shown with its band label.
        ui.node(str(R.string.day_pain_value, 4, str(R.string.pain_band_concentrate)))
    }

    @Test
    fun theLogSheetSavesBleedingPainAndAFeelingAndTheCalendarAndHomeShowThem() {
        val activity = openCalendar(setOf("bleeding"))
        ui.click(cell(today))
        ui.click(str(R.string.day_add_something))
        ui.click(str(R.string.bleeding_heavy))
        // Pain is chosen through its accessibility label for the value 7.
        ui.click(str(R.string.log_pain_a11y, 7))
        ui.click(str(R.string.symptom_cramps))
        ui.click(str(R.string.track_save))
        // Waits until the sheet has closed, shown by its feelings label going away, and today's
        // cell announces bleeding.
        ui.waitUntil("saved and closed") { !ui.shows(str(R.string.log_feelings)) && cellText(today).contains(str(R.string.calendar_a11y_bleeding)) }
        assertTrue(cellText(today).contains(str(R.string.calendar_key_pain)))
        // Back from the calendar returns to Home, whose headline counts day 1 of the bleed, and
        // the calendar is gone.
        activity.onBackPressedDispatcher.onBackPressed()
        ui.node(str(R.string.home_headline_bleed_day, 1))
        assertFalse(ui.shows(str(R.string.calendar_intro)))
    }

    @Test
    fun savingADayWithNothingChosenClearsItAndItsSheetSaysNothingIsLogged() {
        openCalendar { saveCycleLogAt(first) }
        ui.click(cell(first))
        ui.click(str(R.string.day_edit))
        // Tapping the already chosen medium flow and pain 4 again leaves nothing chosen, so saving
        // clears the day's record.
        ui.click(str(R.string.bleeding_medium))
        ui.click(str(R.string.log_pain_a11y, 4))
        ui.click(str(R.string.track_save))
        ui.waitUntil("cleared") { !ui.shows(str(R.string.log_feelings)) && !cellText(first).contains(str(R.string.calendar_a11y_bleeding)) }
        ui.click(cell(first))
        ui.node(str(R.string.day_nothing))
    }

    /**
     * Stores medium flow and pain 4 with both recorded flags set, so the day shows bleeding and
     * pain.
     */
    private suspend fun AxessApplication.saveCycleLogAt(date: LocalDate) =
        trackerStore.saveCycleLog(CycleDayLog(date.toEpochDay(), flow = FlowLevel.MEDIUM, pain = 4, flowRecorded = true, painRecorded = true))

    private fun ComposeHarness.click(node: SemanticsNode) {
        // Runs the node's OnClick action directly and then idles, for nodes found by description
        // rather than text. It throws if the node has no click action.
        node.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
