package com.welrarix.axess.feature.services

import com.welrarix.axess.R
import com.welrarix.axess.testing.app
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        assertFalse(ui.shows("Huyton Health Centre"))
        ui.click("Knowsley")
        ui.node("Huyton Health Centre")
        assertFalse(ui.shows("Central Sexual Health Clinic"))
        ui.waitUntil("region stored") { runBlocking { app.onboardingStore.state.first().regionId } == "knowsley" }
        ui.click("Huyton Health Centre")
        ui.node(str(R.string.clinics_call_to_book))
        ui.node("4 Derby Road, Knowsley")
    }

    @Test
    fun afterAFailureTryAgainShowsTheListOnceTheServerRecovers() {
        StubServer.fail("/api/get-service-providers/")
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
}
