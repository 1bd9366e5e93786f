/*
 * Tests the Profile tab and its settings by building MainActivity on the profile route. Before
 * each test, setUp grants notifications, completes the welcome, opts in to the Depo reminder and
 * saves today's injection. Reminder state is read from Robolectric's AlarmManager shadow by
 * matching each pending intent's request code to the Depo reminder's id. Nodes are tapped by
 * invoking their OnClick action directly and then idling, and when a text appears more than once
 * the last match is used so that dialog buttons win. The feedback test reads posts from
 * StubServer, failing its feedback path once and recovering in finally.
 */
package com.welrarix.axess.feature.profile

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.core.data.DepoInjection
import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.stubs.StubServer
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Profile tab and the notification report, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class ProfileScreenTest {
    @get:Rule val ui = ComposeHarness()
    /**
     * The application is held directly so that setUp can write its stores before any activity
     * starts.
     */
    private val app = ApplicationProvider.getApplicationContext<AxessApplication>()
    /**
     * This is a getter so that each check reads the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Someone who finished the welcome, with a Depo injection whose reminder is armed. */
    @Before
    fun setUp() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.onboardingStore.completeWelcome("liverpool", "en", emptySet(), System.currentTimeMillis(), "13-15")
        app.onboardingStore.setPrivacyAcknowledged(true)
        TrackerReminderManager.setOptedIn(app, Reminder.DEPO, true)
        // An injection dated today gives the opted-in Depo reminder something to schedule, and
        // tests expect its alarm to be armed from the start.
        app.trackerStore.saveDepoInjection(DepoInjection(LocalDate.now().toEpochDay()))
    }

    /** Opens the app on the Profile tab. */
    private fun openProfile(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("route", Routes.PROFILE))
            .setup().also { ui.node("Your profile", timeoutMs = 30_000) }

    /** The last node whose text is exactly [text] (dialogs come last). */
    private fun exact(text: String): SemanticsNode = ui.waitFor(text) { ui.nodes().lastOrNull { ui.textOf(it) == text } }

    /**
     * This invokes OnClick on the node directly, without touch input, then idles so the effect
     * lands.
     */
    private fun tap(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!.invoke(); ui.idle() }

    /**
     * The Depo alarm is recognised by its pending intent's request code, which equals
     * Reminder.DEPO.id.
     */
    private fun depoArmed() = alarms.any { shadowOf(it.operation).requestCode == Reminder.DEPO.id }

    @Test
    fun aSavedRegionAndAgeShowAfterARestart() {
        openProfile().apply {
            tap(exact("Halton"))
            tap(exact("16-19"))
            tap(exact("Save"))
            ui.node("Saved")
            // Tearing the activity down fully makes the second openProfile read the region and age
            // back from storage.
            pause().stop().destroy()
        }
        openProfile()
        assertTrue(exact("Halton").config[SemanticsProperties.Selected])
        assertTrue(exact("16-19").config[SemanticsProperties.Selected])
        // The region saved in setUp must no longer be selected.
        assertEquals(false, exact("Liverpool").config[SemanticsProperties.Selected])
    }

    @Test
    fun turningAFrequencyOffStopsItsReminder() {
        assertTrue(depoArmed())
        openProfile()
        ui.scrollTo("Contraception dates")
        // Contraception dates is the fifth category, so its Off chip is the fifth.
        tap(ui.waitFor("Off") { ui.nodes().filter { ui.textOf(it) == "Off" }.getOrNull(4) })
        ui.waitUntil("the Depo alarm is cancelled") { !depoArmed() }
        // A forced reconcile followed by half a second of idling checks that nothing re-arms the
        // cancelled alarm.
        TrackerReminderManager.requestReconcile(app)
        ui.idle(500)
        assertTrue(!depoArmed())
    }

    @Test
    fun detailsTurnedOnUnderTheOldTrackerSettingStayOn() {
        // The old preference key is written with commit before launch, so it is on disk when the
        // profile reads it.
        app.getSharedPreferences("axess_tracker_reminders", Context.MODE_PRIVATE).edit().putBoolean("showDetails", true).commit()
        openProfile()
        ui.scrollTo("Show details")
        ui.node("Reminders say what they're about.")
    }

    @Test
    fun feedbackIsPostedAfterAFailureAndAnEmptyIssueIsNot() {
        openProfile()
        // Posts already stored are counted first, so the test can pick out the one post it adds.
        val before = StubServer.feedback().size
        ui.scrollTo("Report a problem")
        ui.click("Report a problem")
        // An issue needs words: Send stays disabled while the message is empty.
        assertTrue(SemanticsProperties.Disabled in exact("Send").config)
        ui.type("The clinic times are wrong")
        // A failed send keeps the dialog open with a message, and Send works again after it.
        StubServer.fail("/api/app/v1/feedback/")
        try {
            tap(exact("Send"))
            ui.node("Couldn't send")
        } finally {
            StubServer.recover()
        }
        tap(exact("Send"))
        ui.node("Thanks!")
        // single fails if nothing was posted, or if the failed attempt was recorded as well.
        val posted = StubServer.feedback().drop(before).single()
        // Values are JSON elements: the comment is a string whose quotes are trimmed, and is_issue
        // is a bare boolean.
        assertEquals("The clinic times are wrong", posted["comment"].toString().trim('"'))
        assertEquals("true", posted["is_issue"].toString())
        // The region keeps its quotes because it is compared as a JSON string.
        assertEquals("\"liverpool\"", posted["region"].toString())
    }

    @Test
    fun deletingAllDataReturnsToTheWelcome() {
        openProfile()
        ui.scrollTo("Delete all my data")
        ui.click("Delete all my data")
        tap(exact("Delete"))
        ui.node("Get started")
        assertEquals("All your data has been deleted", ShadowToast.getTextOfLatestToast())
        runBlocking {
            // An OnboardingState equal to the default means every onboarding answer was cleared.
            assertEquals(OnboardingState(), app.onboardingStore.state.first())
            assertEquals(emptyList<DepoInjection>(), app.trackerStore.depoInjections.first())
        }
        // Deleting the data also cancels the Depo alarm armed in setUp.
        assertTrue(!depoArmed())
    }

    @Test
    fun theReportListsTheArmedReminder() {
        openProfile()
        ui.scrollTo("Notification report")
        ui.click("Notification report")
        // The count of 1 is the single Depo reminder armed in setUp.
        ui.node("Armed (1)")
        ui.node("DEPO · ARMED")
    }
}
