/*
 * Checks the Home tab through MainActivity. launchApp takes an optional set of interests and a
 * block run on the application before the screen shows, which these tests use to set the
 * contraception method or save period days. Tests then assert the texts Home shows. One walks
 * every HomeTile in turn: it clicks the tile's label, checks that the destination opens, and goes
 * back to Home.
 */
package com.welrarix.axess.feature.home

import android.content.Intent
import com.welrarix.axess.R
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.feature.track.ukDate
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.axess.testing.app
import com.welrarix.axess.testing.back
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Home tab from MainActivity: date and headline, logging from a due card, bleed day, tiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class HomeScreenTest {
    @get:Rule val ui = ComposeHarness()
    /**
     * The Home headline marks that Home is showing; the tile checks wait for it to leave and to
     * come back.
     */
    private val hello get() = str(R.string.home_headline_hello)

    @Test
    fun showsTodaysDateAndTheHeadline() {
        ui.launchApp()
        ui.node(ukDate(LocalDate.now()))
        ui.node(hello)
    }

    @Test
    fun takingThePillFromItsDueCardChangesTheCardAndTheProtectionLine() {
        // Setting the profile's method to the combined pill makes Home show the pill's due card.
        ui.launchApp(setOf("contraception")) { trackerStore.updateAxessProfile { it.copy(methods = listOf("combined-pill")) } }
        ui.node(str(R.string.home_are_you_protected))
        ui.click(str(R.string.home_pill_yes))
        ui.node(str(R.string.home_protected_title))
        // Once the pill is taken, both the Yes button and the question leave the card.
        assertFalse(ui.shows(str(R.string.home_pill_yes)))
        assertFalse(ui.shows(str(R.string.home_are_you_protected)))
    }

    @Test
    fun withAPeriodLoggedTheHeadlineShowsTheBleedDay() {
        val today = LocalDate.now()
        ui.launchApp(setOf("bleeding")) {
            // Medium flow is saved for today and the two days before, so the headline reports
            // bleed day 3.
            for (d in 0L..2L) trackerStore.saveCycleLog(CycleDayLog(today.minusDays(d).toEpochDay(), flow = FlowLevel.MEDIUM))
        }
        ui.node(str(R.string.home_headline_bleed_day, 3))
    }

    @Test
    fun eachTileOpensItsDestination() {
        val activity = ui.launchApp()
        val titles = mapOf(
            HomeTile.CALENDAR to R.string.calendar_title, HomeTile.CONTRACEPTION to R.string.contraception_title,
            HomeTile.DIARY to R.string.diary_title, HomeTile.PREP to R.string.prep_title,
            HomeTile.SYMPTOMS to R.string.symptoms_title, HomeTile.CLINIC to R.string.clinics_title,
            HomeTile.SERVICES to R.string.services_title, HomeTile.CHAT to R.string.chat_hello,
            HomeTile.GUIDES to R.string.home_walkthrough_guides,
        )
        // Each tile is opened from Home, and the loop relies on back returning to Home before the
        // next click.
        for (tile in HomeTile.entries) {
            ui.click(str(tile.labelRes))
            val title = titles[tile]
            // A tile absent from titles has no screen inside the app; the map gives every other
            // tile the text its destination shows.
            if (title == null) {
                // The test tile is external: it opens the kit website.
                val intent = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW to "https://sh24.org.uk", intent.action to intent.dataString)
                continue
            }
            // The destination counts as open only once Home's headline has gone and the
            // destination's own title shows.
            ui.waitUntil("${tile.name} opens") { !ui.shows(hello) && ui.shows(str(title)) }
            activity.back()
            // Home's headline must be back before the next tile is clicked.
            ui.node(hello)
        }
    }
}
