/*
 * UI tests of the clinic finder reached from Home, each launched with a saved region and, once, an
 * age band. They check that the list follows the chosen region, that a region change is written to
 * onboardingStore, and that a clinic opens its page. A failed providers request must show an error
 * whose try-again reloads once StubServer recovers. A clinic page must lay out walk-in times above
 * booked times, and its timetable row must start a browser intent.
 */
package com.welrarix.axess.feature.services

import com.welrarix.axess.R
import com.welrarix.axess.testing.app
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The clinic finder over the stand-in's clinics (stubs/server/data/service_providers.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class ClinicsScreenTest {
    @get:Rule val ui = ComposeHarness()

    @Test
    fun aRegionListsItsClinicsAChangeIsStoredAndAClinicOpensItsPage() {
        // Riverside is a youth clinic (clinic_review_snapshot.json): listed, and tagged, for 16-19.
        ui.launchApp(region = "liverpool", age = "16-19")
        ui.click(str(R.string.home_find_clinic))
        ui.node(str(R.string.clinics_kind_youth))
        ui.node("Riverside Clinic")
        ui.node(str(R.string.clinics_for_you))
        ui.node("Central Sexual Health Clinic")
        // A clinic from another region must not be listed while the saved region is shown.
        assertFalse(ui.shows("Huyton Health Centre"))
        ui.click("Knowsley")
        ui.node("Huyton Health Centre")
        assertFalse(ui.shows("Central Sexual Health Clinic"))
        // The list changes at once but the region is saved asynchronously, so the test polls the
        // store's first state value until regionId reads knowsley.
        ui.waitUntil("region stored") { runBlocking { app.onboardingStore.state.first().regionId } == "knowsley" }
        ui.click("Huyton Health Centre")
        ui.node(str(R.string.clinics_call_to_book))
        ui.node("4 Derby Road, Knowsley")
    }

    @Test
    fun afterAFailureTryAgainShowsTheListOnceTheServerRecovers() {
        StubServer.fail("/api/get-service-providers/")
        // The failure spans only launch and the first load. recover in finally restores the server
        // even if the error never appears, so try again can then succeed.
        try {
            ui.launchApp(region = "halton")
            ui.click(str(R.string.home_find_clinic))
            ui.node(str(R.string.clinics_load_error_title))
        } finally {
            StubServer.recover()
        }
        ui.click(str(R.string.clinics_try_again))
        ui.node("Runcorn Clinic")
    }

    @Test
    fun aClinicPageGroupsItsTimesByKindAndItsTimetableRowOpensTheProvidersTimetable() {
        // Warrington Sexual Health: walk-in on Monday and Wednesday, appointments on Friday.
        ui.launchApp(region = "warrington")
        ui.click(str(R.string.home_find_clinic))
        ui.click("Warrington Sexual Health")
        ui.node(str(R.string.clinics_hours_walk_in_line))
        // Maps each node's text to its top edge in the window. associate keeps the last node when
        // a text appears twice.
        val top = ui.nodes().associate { ui.textOf(it) to it.boundsInWindow.top }
        val order = listOf(str(R.string.clinics_hours_walk_in), "Monday", "Wednesday", str(R.string.clinics_hours_booked), "Friday")
        // Sorting the expected labels by their on-screen top must return the same list. That means
        // walk-in heading, Monday, Wednesday, booked heading and Friday appear top to bottom in
        // that order.
        assertEquals(order, order.sortedBy { top.getValue(it) })
        ui.scrollTo(str(R.string.clinics_opening_times_pdf))
        ui.click(str(R.string.clinics_opening_times_pdf))
        // Robolectric records the started activity instead of opening it, and its data must be
        // clinic 5's timetable address.
        assertEquals("https://www.health-service.example/clinics/5/times/", shadowOf(app).nextStartedActivity.dataString)
    }
}
