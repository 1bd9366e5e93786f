/*
 * Sends one event through Analytics with the production clients and reads the request that arrives
 * at StubServer. configure installs the clients and updateDimensions sets the region and age
 * group; track then sends an event carrying those dimensions. The backend post happens on another
 * thread, so the test polls the server before comparing.
 */
package com.welrarix.axess.core.analytics

import android.app.Application
import com.welrarix.stubs.StubServer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Events through Analytics and the clients AxessApplication configures, to the local stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsTest {
    @Test
    fun aTrackedEventReachesTheBackendWithTheCurrentDimensions() {
        StubServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Counting first means that events left by earlier tests are skipped by the drop(before)
        // below.
        val before = StubServer.analyticsEvents().size
        try {
            Analytics.configure(CompositeAnalyticsClient(listOf(FirebaseAnalyticsClient(context), BackendAnalyticsClient(context))))
            Analytics.updateDimensions(region = "knowsley", ageGroup = "20-25")
            Analytics.track(AnalyticsEvent.FeedbackSubmitted(isIssue = true))
        } finally {
            // Restoring the console client in finally stops later tests from posting to the
            // server, even if this test fails.
            Analytics.configure(ConsoleAnalyticsClient())
        }
        // The backend client posts off the calling thread.
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds and stops as soon as one new event appears.
        while (StubServer.analyticsEvents().size == before && System.currentTimeMillis() < end) Thread.sleep(50)
        val expected = """{"event_name":"feedback_submitted","region":"knowsley","age_group":"20-25",
            "app_version":"1.1.0 (20)","parameters":{"is_issue":"1"}}"""
        // Comparing parsed JSON ignores key order and whitespace. single() also fails if the event
        // was sent twice. The boolean isIssue arrives as the string "1".
        assertEquals(Json.parseToJsonElement(expected), StubServer.analyticsEvents().drop(before).single())
    }
}
