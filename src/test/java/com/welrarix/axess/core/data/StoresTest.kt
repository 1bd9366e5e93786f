/*
 * Runs the app's stores against Robolectric's Android storage. The bundled content is checked to
 * hold an entry for each tracked method and the named articles. TrackerStore writes diary, cycle,
 * injection, profile and PrEP data, and the test reads them back through its flows, including the
 * combined reminder snapshot. OnboardingStore walks through welcome completion, settings changes
 * and reset. Each store test calls clearAll or reset first, because the stored data outlives a
 * single test.
 */
package com.welrarix.axess.core.data

import android.app.Application
import com.welrarix.axess.core.notifications.Reminder
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bundledContentDecodesWithAMethodPerTrackedMethodAndTheNamedArticles() {
        val content = AxessContentRepository.get(app)
        // WITHDRAWAL and OTHER are left out of the check; the method id is the failure message, so
        // a gap names the missing method.
        AxessMethod.entries.filter { it != AxessMethod.WITHDRAWAL && it != AxessMethod.OTHER }
            .forEach { assertTrue(it.id, content.method(it) != null) }
        listOf(AxessContent.EC_ARTICLE, "pep", "withdrawal", "other-pills").forEach { assertTrue(it, content.article(it) != null) }
        assertTrue(content.articlesIn("guides").isNotEmpty())
    }

    @Test
    fun trackerStoreAllocatesDiaryIdsAndFeedsTheReminderSnapshot() = runBlocking {
        val store = TrackerStore(app)
        // Clearing first removes data left by other tests that share this application's storage.
        store.clearAll()
        store.saveSexDiaryEntry(SexDiaryEntry(id = 5, epochDay = 100, timeOfDay = "20:00", partnerName = "  Sam "))
        store.saveSexDiaryEntry(SexDiaryEntry(id = 1, epochDay = 101, partnerName = "Alex"))
        // Id 1 comes back as 6, the next id after 5, and "  Sam " comes back trimmed. Entries are
        // listed latest day first.
        assertEquals(listOf(6L to "Alex", 5L to "Sam"), store.sexDiaryEntries.first().map { it.id to it.partnerName })

        store.saveCycleLog(CycleDayLog(200, flow = FlowLevel.LIGHT, cycleEnd = true))
        store.saveCycleLog(CycleDayLog(201))
        store.saveDepoInjection(DepoInjection(150))
        // The profile stores method ids and named epoch days that the reminder snapshot reads
        // below.
        store.updateAxessProfile { it.copy(methods = listOf("implant", "ring", "injection"), dates = mapOf("implant-change" to 500L, "ring" to 190L)) }
        assertEquals(listOf(201L, 200L), store.cycleLogs.first().map { it.epochDay })

        val snapshot = store.reminderSnapshot.first()
        // Only the log marked cycleEnd becomes a bleed end; day 201 has no flags.
        assertEquals(listOf(200L), snapshot.bleedEnds)
        assertEquals(listOf(DepoInjection(150)), snapshot.contraception.depo)
        // Only the "implant-change" date becomes a change-by reminder.
        assertEquals(mapOf(Reminder.IMPLANT_CHANGE to 500L), snapshot.changeBy)
        // A ring inserted on day 190 gives 211 and 218, which are 21 and 28 days later.
        assertEquals(PatchRingNext(LocalDate.ofEpochDay(211), LocalDate.ofEpochDay(218)), snapshot.patchRing[Reminder.RING])
        assertEquals(setOf("implant", "ring", "injection"), snapshot.chosen)
        assertEquals(listOf(DepoInjection(150)), store.diaryContraceptionLogs.first().depo)

        // An invalid PrEP log aborts its write.
        assertThrows(IllegalArgumentException::class.java) {
            // A dose dated tomorrow is rejected with IllegalArgumentException, and the next line
            // shows that nothing was stored.
            runBlocking { store.savePrepLog(PrepDoseLog(LocalDate.now().toEpochDay() + 1)) }
        }
        assertTrue(store.prepLogs.first().isEmpty())
        store.clearAll()
        assertTrue(store.sexDiaryEntries.first().isEmpty())
    }

    @Test
    fun onboardingStoreCompletesWelcomeAndResets() = runBlocking {
        val store = OnboardingStore(app)
        store.reset()
        // "99+" is not accepted as an age group and is stored as null.
        store.completeWelcome(regionId = "liverpool", languageCode = "en", interests = setOf("stis"), nowMillis = 1_000L, ageGroup = "99+")
        assertNull(store.state.first().ageGroup)
        // Completing the welcome again replaces the region and age group but keeps
        // firstLaunchMillis from the first call.
        store.completeWelcome(regionId = "halton", languageCode = "en", interests = emptySet(), nowMillis = 9_000L, ageGroup = "16-19")
        val state = store.state.first()
        assertTrue(state.isCompleted && state.appTourSeen)
        assertEquals("halton", state.regionId)
        assertEquals("16-19", state.ageGroup)
        assertEquals(1_000L, state.firstLaunchMillis)
        // This profile is tagged with the GEN_Z audience segment until setCasualTone(false) clears
        // it.
        assertEquals(OnboardingState.GEN_Z_SEGMENT, state.contentTarget.audienceSegment)
        store.setCasualTone(false)
        assertNull(store.state.first().contentTarget.audienceSegment)
        // An empty selection still counts as configured, so "none chosen" differs from "never
        // asked".
        store.setTrackedContraceptionMethods(emptySet())
        assertTrue(store.state.first().trackedMethodsConfigured)
        store.reset()
        assertFalse(store.state.first().isCompleted)
    }
}
