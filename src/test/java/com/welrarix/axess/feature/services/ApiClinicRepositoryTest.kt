/*
 * Checks the clinic repositories against StubServer, which @Before starts for every test. The
 * first test loads clinics and checks their ids plus the first clinic's address, region and first
 * opening time. The second makes the clinic-sites endpoint fail, sees ClinicSitesState reach
 * Failed with its message, then sees a refresh load reach Loaded with six sites.
 */
package com.welrarix.axess.feature.services

import com.welrarix.axess.core.LoadState
import com.welrarix.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Clinics and clinic sites through the app's repositories against the local stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ApiClinicRepositoryTest {
    @Before
    fun startServer() {
        StubServer.start()
    }

    @Test
    fun clinicsOfTheClinicTypeLoad() = runBlocking {
        // stubs/server/data/service_providers.json: six clinics and two pharmacies.
        val clinics = ApiClinicRepository().clinics()
        // Exactly ids 1 to 6 in order, so the two pharmacies in the data are not in the result.
        assertEquals((1..6).toList(), clinics.map { it.id })
        val first = clinics.first()
        assertEquals("1 Hope Street, Liverpool" to "Liverpool", first.quickAddress to first.region)
        assertEquals(Clinic.OpeningTime("Monday", "09:00 – 17:00", "walk_in"), first.openingTimes.first())
    }

    @Test
    fun aServerErrorShowsTheSitesFailureAndARefreshLoads() = runBlocking {
        val sites = ClinicSitesState(ApiClinicSitesRepository())
        StubServer.fail("/api/app/v1/clinic-sites/")
        try {
            sites.load()
        } finally {
            StubServer.recover()
        }
        assertEquals(true, (sites.state as LoadState.Failed).message.startsWith("We couldn't load clinic sites."))
        // The second load passes refresh = true after a failure. With the server recovered the
        // state must end as Loaded, so a failure does not stick.
        sites.load(refresh = true)
        assertEquals(6, (sites.state as LoadState.Loaded).value.size)
    }
}
