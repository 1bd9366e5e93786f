/*
 * Drives the PrEP tracker inside a Robolectric MainActivity through ComposeHarness, tapping and
 * scrolling by visible text, then checks both the screen and what trackerStore holds. Before each
 * test, openTracker wipes the tracker records, marks onboarding, the app tour and the feedback
 * prompt as done, grants notification permission and launches straight into the PREP_TRACKER
 * route. Helpers wrap the form: openForm reveals it, pickTime answers the platform date and time
 * dialogs, save presses the save button and logs reads back the stored PrEP logs. The reminder
 * test looks for an alarm in the PrEP request-code slots through AlarmManager's shadow.
 */
package com.welrarix.axess.feature.track

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.testing.ComposeHarness
import java.time.LocalDate
import java.time.format.DateTimeFormatter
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The PrEP tracker (job 25, and its reminder of job 28) from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class PrepTrackerScreenTest {
    @get:Rule val ui = ComposeHarness()
    private val app = RuntimeEnvironment.getApplication() as AxessApplication

    @Before
    fun openTracker() {
        // Blocks until every store write has finished, so the activity reads the prepared state
        // when it launches.
        runBlocking {
            app.trackerStore.clearAll()
            app.onboardingStore.complete("liverpool", "en", null, null, null, null, System.currentTimeMillis())
            app.onboardingStore.markAppTourSeen()
            app.onboardingStore.markFeedbackPromptHandled()
        }
        // Granted before launch, so the screen starts with notification permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The "route" extra opens the tracker directly instead of the home tab.
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("route", Routes.PREP_TRACKER)).setup()
        // Waits, up to the harness's 10 s, for the regimen question, so each test begins with the
        // tracker composed.
        ui.node("How are you taking PrEP?")
    }

    /**
     * A single snapshot of the stored PrEP logs, taken by blocking on the flow's first value.
     */
    private fun logs() = runBlocking { app.trackerStore.prepLogs.first() }

    /** Scrolls the tracker back to its top (scrollTo only moves down). */
    private fun scrollUp() = repeat(10) {
        // Each round scrolls every scrollable node up by 800 px, so ten rounds can move a
        // container up to 8000 px.
        ui.nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, -800f) }
        ui.idle()
    }

    private fun openForm() {
        // The link can sit below the fold, and click only searches composed nodes, so the screen
        // is scrolled to it first.
        ui.scrollTo("More options")
        ui.click("More options")
    }

    private fun save() {
        ui.scrollTo("Save PrEP log")
        ui.click("Save PrEP log")
    }

    /** Sets a form time through its date dialog (kept at the offered day) and time dialog. */
    private fun pickTime(field: String, hour: Int, minute: Int) {
        ui.scrollTo(field)
        ui.click(field)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ui.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ui.idle()
    }

    @Test
    fun dailyDoseTakenShowsTheRunAndStatus() {
        // The regimen is chosen first, because the daily card with the taken button depends on it.
        ui.click("Every day")
        ui.click("I've taken today's pill")
        ui.node("Taken today.")
        ui.node("1 of 7 days")
        // The expected headline comes from PrepPolicy, using the same stored logs and the current
        // time, so the test follows the policy rather than a fixed string.
        ui.node(PrepPolicy.status(logs(), System.currentTimeMillis()).headline)
        // The regimen choice is also saved on the profile, under the enum's name.
        assertEquals(PrepRegimen.DAILY.name, runBlocking { app.trackerStore.axessProfile.first() }.prepRegimen)
    }

    @Test
    fun eventStartWithTheLoadingDoseShowsTheNextDoses() {
        ui.click("Around sex (event-based)")
        ui.click("Record a dose or sex")
        ui.scrollTo("2-tablet loading dose taken")
        ui.click("2-tablet loading dose taken")
        ui.scrollTo("Sex has happened in this course")
        ui.click("Sex has happened in this course")
        save()
        // The course summary sits above the form, so the view scrolls back up after saving.
        scrollUp()
        ui.node("After sex: 0 of 7 doses")
        // The date is written with no leading zero on the day, a short month name and a four-digit
        // year, one day after today.
        ui.node("Next dose due: " + LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("d MMM yyyy")))
    }

    @Test
    fun aDoseTimeInTheFutureIsRefused() {
        openForm()
        ui.scrollTo("One tablet taken on this date")
        ui.click("One tablet taken on this date")
        // 23:59 on the offered day lies after the current time, so the save must be refused and
        // nothing stored.
        pickTime("Actual dose time", 23, 59)
        save()
        ui.node("Actual dose and sex times must not be in the future or after the log date.")
        assertEquals(0, logs().size)
    }

    @Test
    fun aSavedLogIsEditedAndDeletedFromTheHistory() {
        openForm()
        ui.scrollTo("One tablet taken on this date")
        ui.click("One tablet taken on this date")
        // 00:01 on the offered day is already past, so this save is accepted.
        pickTime("Actual dose time", 0, 1)
        save()
        ui.scrollTo("Daily PrEP · tablet recorded")
        // Edit reloads the saved log into the form, and unticking the tablet and saving again
        // overwrites that same log.
        ui.click("Edit")
        ui.scrollTo("One tablet taken on this date")
        ui.click("One tablet taken on this date")
        save()
        ui.scrollTo("Daily PrEP · tablet not recorded")
        // Exactly one log remains, now with takenToday false, which shows the edit replaced the
        // log rather than adding one.
        assertEquals(listOf(false), logs().map { it.takenToday })
        ui.click("Delete PrEP log")
        ui.scrollTo("No PrEP logs yet.")
        assertEquals(0, logs().size)
    }

    @Test
    fun theReminderArmsThePrepSlot() {
        openForm()
        ui.scrollTo("Remind me to take PrEP")
        ui.click("Remind me to take PrEP")
        save()
        // The request codes reserved for PrEP reminders. The wait passes once any scheduled
        // alarm's PendingIntent uses one of them.
        val slots = TrackerReminderPlan.slotsFor(Reminder.PREP)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        ui.waitUntil("a PrEP alarm") { alarms.scheduledAlarms.any { shadowOf(it.operation).requestCode in slots } }
        assertTrue(slots.any { TrackerReminderManager.pending(app, it) != null })
    }
}
