/*
 * UI tests of the contraception flows in MainActivity, each starting from a user who finished the
 * welcome in Knowsley with the contraception interest. The helpers build on each other: launch
 * passes the welcome, and choose picks methods, waiting until each shows as selected. tracker
 * launches and opens one method's tracker, and enterDate types a date into the picker. Expected
 * texts come from the app's own functions (AxessProtection, patchRingNext, injectionStatus) and
 * the bundled content. So the tests check what screens show and store without restating the rules.
 */
package com.welrarix.axess.feature.track

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContentRepository
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessProtection
import com.welrarix.axess.core.data.AxessSources
import com.welrarix.axess.core.data.AxessTrackingMapper
import com.welrarix.axess.core.data.InjectionStatus
import com.welrarix.axess.core.data.injectionStatus
import com.welrarix.axess.core.data.patchRingNext
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.testing.ComposeHarness
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The contraception jobs from MainActivity: choosing methods, a method's page and its trackers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class ContraceptionTest {
    @get:Rule val ui = ComposeHarness()
    private val app = RuntimeEnvironment.getApplication() as AxessApplication
    private val today = LocalDate.now()

    @Before
    fun returningUser() = runBlocking {
        // The stores outlive a test in this process, so each test starts from none.
        app.onboardingStore.reset()
        app.trackerStore.clearAll()
        app.onboardingStore.completeWelcome("knowsley", "en", setOf("contraception"), System.currentTimeMillis())
        app.onboardingStore.setPrivacyAcknowledged(true)
    }

    /** Opens the app and goes past the welcome shown on opening. */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { ui.click("Go to the app") }

    /** From home: My contraception, then each of [names] in the chooser, then Done. */
    private fun choose(vararg names: String) {
        ui.click("My contraception")
        names.forEach { name ->
            ui.click(name)
            // Each tap is confirmed by a node containing the name and marked Selected before the
            // next name is tapped.
            ui.waitUntil("$name chosen") {
                ui.nodes().any { ui.textOf(it).contains(name) && it.config.getOrNull(SemanticsProperties.Selected) == true }
            }
        }
        ui.click("Done")
    }

    /** Opens the tracker of method [name] as a user does: chooser, then its row. */
    private fun tracker(name: String): ActivityController<MainActivity> = launch().also { choose(name); ui.click(name) }

    /** Types [date] into the date picker of the field labelled [label]. */
    private fun enterDate(label: String, date: LocalDate) {
        // The field's text starts with its label followed by a comma and a space.
        ui.click("$label, ")
        ui.click("Switch to text input mode")
        // In text entry the picker takes month, day and year digits with no separators.
        ui.type(date.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        ui.click("OK")
    }

    @Test
    fun twoChosenMethodsStayAfterARestart() {
        val first = launch()
        choose("Combined pill", "Implant")
        ui.node("Implant Add your dates")
        // The activity is destroyed and a new one launched, so the methods shown next must come
        // from storage.
        first.pause().stop().destroy()

        launch()
        ui.click("My contraception")
        ui.node("Combined pill Not taken today")
        ui.node("Implant Add your dates")
        // The chooser prompt is not shown again because methods are already saved.
        assertFalse(ui.shows("What do you use?"))
    }

    @Test
    fun aMethodsInfoPageShowsItsSectionsAndLeadsToItsTracker() {
        // The injection method from bundled content supplies the expected titles and labels.
        val method = AxessContentRepository.get(app).method(AxessMethod.INJECTION)!!
        launch()
        ui.click("Search")
        ui.type("injection")
        ui.click(method.name)
        // Each section title and the self-injection label must be on the page; !! fails the test
        // if content lacks one.
        listOf(method.about.title, method.ways!!.title, method.help!!.title, method.unsure!!.title, method.selfInjection!!.label)
            .forEach { ui.node(it) }
        ui.click(method.text("trackCta"))
        // The tracker's date field appears, its label followed by a comma.
        ui.node(method.text("dateLabel") + ", ")
    }

    @Test
    fun todaysPillTakenThenForgotShowsTheStatusAndCover() {
        tracker("Mini pill")
        // Taken, then change, then forgot: the final answer replaces the first and the status
        // reads forgot.
        ui.click(app.getString(R.string.pill_yes_taken))
        ui.click(app.getString(R.string.track_change))
        ui.click(app.getString(R.string.pill_i_forgot))
        ui.node(app.getString(R.string.pill_today_forgot))
        val cover = runBlocking {
            // Builds the expected cover from the mini pill logs and profile held in the store
            // after the taps.
            AxessProtection.cover(AxessTrackingMapper.build(AxessSources(pop = app.trackerStore.popLogs.first(), profile = app.trackerStore.axessProfile.first())))
        }
        // The screen must show the condoms-until notice with the cover's end date formatted by
        // ukDate.
        ui.node(app.getString(R.string.protection_condoms_until, ukDate(cover.until!!)))
        ui.node(app.getString(R.string.protection_not_protected, app.getString(R.string.reason_missed_mini)))
    }

    @Test
    fun aRingStartDateShowsTheNextChangeDate() {
        tracker("Vaginal ring")
        enterDate("Ring put in", today.minusDays(3))
        // Expected off and next change dates for a ring put in three days ago.
        val next = patchRingNext(AxessMethod.RING, today.minusDays(3), null)!!
        ui.node(ukDate(next.off!!))
        ui.node(ukDate(next.next))
    }

    @Test
    fun anInjectionDateShowsItsStatusAndRecordingAnotherAddsIt() {
        val states = AxessContentRepository.get(app).method(AxessMethod.INJECTION)!!.states!!
        tracker("Injection")
        val last = today.minusWeeks(12)
        enterDate("Last injection", last)
        // For a last injection 12 weeks ago, injectionStatus gives the status, due date and end of
        // cover the screen must show.
        val state = injectionStatus(last, today)
        ui.node(states.of(state.status).title)
        ui.node(app.getString(R.string.injection_next_from, ukDate(state.due), ukDate(state.coverEnds)))

        ui.click(app.getString(R.string.injection_record_another))
        // Saving another injection records one for today and the status becomes STARTED.
        ui.click(app.getString(R.string.injection_save_new))
        ui.node(states.of(InjectionStatus.STARTED).title)
        // The store must hold today and the earlier date once each, compared newest first after
        // sorting.
        assertEquals(listOf(today, last).map { it.toEpochDay() }, runBlocking { app.trackerStore.depoInjections.first() }.map { it.epochDay }.sortedDescending())
    }

    @Test
    fun implantDatesShowTheChangeByNotice() {
        tracker("Implant")
        enterDate("Date fitted", today.minusYears(3))
        enterDate("Change by", today.plusDays(10))
        // Fitted three years ago with a change-by date ten days ahead gives the change-soon
        // notice.
        ui.node(app.getString(R.string.method_change_soon))
    }

    @Test
    fun aThreadCheckThatFeelsDifferentShowsThePregnantTextAndBooking() {
        // The coil's thread-check content provides the pregnant text expected after choosing
        // "feels different".
        val check = AxessContentRepository.get(app).method(AxessMethod.COPPER_COIL)!!.threadCheck!!
        val activity = tracker("Copper coil (IUD)").get()
        // The button is scrolled into view before it is tapped.
        ui.scrollTo(app.getString(R.string.threads_check_now))
        ui.click(app.getString(R.string.threads_check_now))
        ui.click(app.getString(R.string.threads_feels_different))
        ui.node(check.pregnant)
        ui.click(app.getString(R.string.action_book_face_to_face))
        val opened = shadowOf(activity).nextStartedActivity
        // Booking must start ACTION_VIEW on the content's book link, as recorded by the activity's
        // shadow.
        assertEquals(Intent.ACTION_VIEW to AxessContentRepository.get(app).link("book"), opened.action to opened.dataString)
    }

    @Test
    fun remindMeInAMonthArmsTheThreadReminder() {
        // Notification permission is granted before the reminder is requested.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tracker("Hormonal coil (IUS)")
        ui.scrollTo(app.getString(R.string.threads_check_now))
        ui.click(app.getString(R.string.threads_check_now))
        ui.click(app.getString(R.string.threads_remind_month))
        ui.node(app.getString(R.string.threads_remind_month_toast))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Scheduling is asynchronous, so the test polls the shadow AlarmManager for an alarm whose
        // pending intent's request code is THREAD_CHECK's id.
        ui.waitUntil("thread reminder armed") {
            alarms.scheduledAlarms.any { shadowOf(it.operation).requestCode == Reminder.THREAD_CHECK.id }
        }
    }
}
