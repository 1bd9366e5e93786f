/*
 * Runs the symptom checker from its Home tile and compares what the screen shows with what
 * SymptomResult computes for the same answers. It then follows each result's action: the booking
 * action opens the content repository's book link as a started activity, and urgent help opens the
 * contacts screen.
 */
package com.welrarix.axess.feature.home

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContentRepository
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.axess.testing.app
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The symptom checker from the Home tile: the result SymptomResult computes and its actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class SymptomCheckerScreenTest {
    @get:Rule val ui = ComposeHarness()

    @Test
    fun tickedSymptomsGiveTheirResultAndItsBookingAction() {
        ui.launchApp()
        ui.click(str(R.string.home_check_symptoms))
        // Answering no here keeps the flow away from the urgent result, which the yes answer gives
        // in the next test.
        ui.click(str(R.string.symptoms_no))
        ui.click(str(R.string.symptoms_discharge))
        ui.click(str(R.string.symptoms_pain))
        ui.click(str(R.string.symptoms_see_what))
        // The expected result comes from SymptomResult.of with no red flag and the two ticked ids,
        // so the test follows its rules rather than fixed text.
        val result = SymptomResult.of(false, setOf("discharge", "pain"))
        ui.node(str(result.title))
        assertEquals(listOf("book"), result.actions)
        ui.click(str(R.string.action_book_face_to_face))
        // The booking action starts an activity whose data is the content repository's link for
        // book.
        assertEquals(AxessContentRepository.get(app).link("book"), shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun aRedFlagGivesTheUrgentResultWhoseHelpOpensTheContacts() {
        ui.launchApp()
        ui.click(str(R.string.home_check_symptoms))
        ui.click(str(R.string.symptoms_yes))
        ui.node(str(SymptomResult.URGENT.title))
        // In the urgent case the action stays inside the app and opens the contacts screen.
        ui.click(str(R.string.action_urgent_help))
        ui.node(str(R.string.contacts_title))
    }
}
