/*
 * UI tests of the sex diary, opened directly in MainActivity by an OPEN_DIARY intent after @Before
 * clears the trackers and completes onboarding. addEntry fills the entry form as a user does,
 * through the date picker and the partner and condom questions. tap picks among repeated Yes/No
 * buttons by index. Assertions read both the screen and the stored entries and profile. They cover
 * editing and deleting, refusing a nameless entry, the due-test card and its snooze, and the
 * next-test date after recording a test.
 */
package com.welrarix.axess.feature.track

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.testing.ComposeHarness
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The sex diary (jobs 24, 27) from MainActivity: entries, partners, due reminders, last STI test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class DiaryScreensTest {
    @get:Rule val ui = ComposeHarness()
    private val app = RuntimeEnvironment.getApplication() as AxessApplication
    /**
     * Dates on screen are day/month/year, so expected texts use this pattern.
     */
    private val ukDate = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    @Before
    fun openDiary() {
        runBlocking {
            app.trackerStore.clearAll()
            // Onboarding finishes with region and language set and the other answers null. The
            // tour and feedback prompt are marked done so neither covers the diary.
            app.onboardingStore.complete("liverpool", "en", null, null, null, null, System.currentTimeMillis())
            app.onboardingStore.markAppTourSeen()
            app.onboardingStore.markFeedbackPromptHandled()
        }
    }

    private fun launch() {
        // The intent opens the diary directly, and waiting for the add prompt confirms it is
        // showing.
        Robolectric.buildActivity(MainActivity::class.java, Intent("com.welrarix.axess.OPEN_DIARY")).setup()
        ui.node("Add when you last had sex")
    }

    /** Taps the [n]th clickable node showing exactly [text] (the form repeats Yes/No). */
    private fun tap(text: String, n: Int = 0) {
        // Only nodes with exactly this text and a click action count. n indexes them in the order
        // ui.nodes() returns, and waitFor retries until that one exists.
        ui.waitFor("$text #$n") { ui.nodes().filter { ui.textOf(it) == text && SemanticsActions.OnClick in it.config }.getOrNull(n) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ui.idle()
    }

    /** Adds an entry [daysAgo] days back through the date picker: a known partner of months, not tested together, or someone new. */
    private fun addEntry(name: String, condom: Boolean, daysAgo: Long, someoneNew: Boolean = false) {
        ui.click("Add when you last had sex")
        ui.node("Add an entry")
        val date = LocalDate.now().minusDays(daysAgo)
        ui.click("Date, ")
        // Counts calendar months between now and the target. For example, 15 days back from the
        // 10th is one month, so previous month is tapped once.
        repeat(((LocalDate.now().year - date.year) * 12 + LocalDate.now().monthValue - date.monthValue)) { ui.click("Change to previous month") }
        // A day is tapped by its full US-formatted date label.
        ui.click(date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)))
        ui.click("OK")
        ui.type(name)
        // For someone new the first Yes is tapped. Otherwise Months is chosen and the second No
        // (index 1) answers the tested-together question.
        if (someoneNew) tap("Yes") else { tap("Months"); tap("No", 1) }
        ui.scrollTo("Did you use a condom?")
        // The condom pair follows one earlier Yes/No pair for someone new and two otherwise, hence
        // index 1 or 2.
        tap(if (condom) "Yes" else "No", if (someoneNew) 1 else 2)
        ui.scrollTo("Save")
        ui.click("Save")
        // Returning to the diary list shows the save went through.
        ui.node("Add when you last had sex")
    }

    private fun entries() = runBlocking { app.trackerStore.sexDiaryEntries.first() }

    @Test
    fun addEditAndDeleteAnEntry() {
        launch()
        addEntry("Sam", condom = false, daysAgo = 3)
        val day = ukDate.format(LocalDate.now().minusDays(3))
        // The list row joins the name, the last date and the condom answer.
        ui.node("Sam Last time $day · No condom")

        ui.click("Sam Last time")
        ui.node("Edit entry")
        ui.scrollTo("Did you use a condom?")
        // Index 2 is the condom Yes, after the two pairs a known partner's form shows.
        tap("Yes", 2)
        ui.scrollTo("Save")
        ui.click("Save")
        ui.waitUntil("the edit listed") { !ui.shows("No condom") && ui.shows("Sam Last time $day") }
        // There is still one stored entry and its condomUsed is now true, so editing replaced
        // rather than added.
        assertEquals(listOf(true), entries().map { it.condomUsed })

        ui.click("Sam Last time")
        ui.scrollTo("Delete entry")
        ui.click("Delete entry")
        // Deleting the only entry also removes the Partners section.
        ui.waitUntil("the partner gone") { ui.shows("Add when you last had sex") && !ui.shows("Partners") }
        assertEquals(0, entries().size)
    }

    @Test
    fun anEntryWithoutANameIsNotSaved() {
        launch()
        ui.click("Add when you last had sex")
        ui.scrollTo("Save")
        ui.click("Save")
        // Without a name, saving shows this message and nothing is stored.
        ui.node("Add a name or nickname.")
        assertEquals(0, entries().size)
    }

    @Test
    fun anOldEntryShowsTheDueCardUntilSnoozed() {
        // Reminders are opted in before launch, and an entry 15 days old then brings up the due
        // card.
        DiaryReminderManager.setOptedIn(app, true)
        launch()
        addEntry("Kai", condom = true, daysAgo = 15, someoneNew = true)
        ui.node("Time for a test after Kai")
        ui.node("Don't remind me")
        ui.click("Remind me in a week")
        ui.waitUntil("the card snoozed") { !ui.shows("Time for a test after Kai") }
        // Snoozing stores a date seven days from today in the profile's diarySnoozedUntil, keyed
        // by the single entry's id.
        assertEquals(LocalDate.now().plusDays(7).toEpochDay(), runBlocking { app.trackerStore.axessProfile.first() }.diarySnoozedUntil[entries().single().id])
    }

    @Test
    fun theLastTestShowsWhenTheNextIsDue() {
        launch()
        ui.click("Add a test")
        ui.click("At a clinic")
        ui.click("Save")
        val today = LocalDate.now()
        ui.node("${ukDate.format(today)} · at a clinic")
        // A test recorded today puts the next one due 90 days later.
        ui.node("Next test due: ${ukDate.format(today.plusDays(90))}")
    }
}
