package com.welrarix.axess.core.network

import com.welrarix.stubs.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Feedback as FeedbackDialog posts it, read back from the local stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeedbackRequestTest {
    @Test
    fun anIssueReportArrivesWithTheFieldsTheDialogSets() = runBlocking {
        StubServer.start()
        // As FeedbackDialog builds it in issue mode: no rating, trimmed comment, region, age group.
        Network.appApi.submitFeedback(
            FeedbackRequest(
                rating = null,
                comment = "The clinic map is wrong",
                isIssue = true,
                region = "halton",
                ageGroup = "16-19",
                appVersion = "1.1.0 (20)",
            )
        )
        val expected = """{"comment":"The clinic map is wrong","is_issue":true,"region":"halton",
            "age_group":"16-19","app_version":"1.1.0 (20)"}"""
        assertEquals(Json.parseToJsonElement(expected), StubServer.feedback().last())
    }
}
