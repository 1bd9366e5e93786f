/*
 * Calls AxessTrackingViewModel's write methods directly against a real TrackerStore and
 * OnboardingStore, then reads the results back through the store flows and the model's tracking
 * state. The writes finish asynchronously on the main looper, so every check goes through await,
 * which idles that looper until its condition holds or ten seconds pass.
 */
package com.welrarix.axess.feature.track

import android.app.Application
import android.os.Looper
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.TrackerStore
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Write rules of the tracking view model that the contraception and diary screens rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackingViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = TrackerStore(app)
    private val onboarding = OnboardingStore(app)
    /**
     * The clearing runs inside the initializer, so it finishes before the model is constructed and
     * starts reading.
     */
    private val model = run {
        // The stores outlive a test in this process, so each test starts from none.
        runBlocking { store.clearAll(); onboarding.reset() }
        AxessTrackingViewModel(store, onboarding, app)
    }

    /** Runs the main looper (the view model's scope) until [done] holds. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Throws IllegalStateException with "timed out" once the ten seconds are up.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun markingAPillThatIsNotTrackedYetAddsItSoTheMarkShows() {
        val today = LocalDate.now()
        // MINI_PILL is not tracked yet, and marking it adds it, so it becomes the only method
        // listed.
        model.setPill(AxessMethod.MINI_PILL, today, PillMark.TAKEN)
        await { model.tracking.value?.pillHistory?.get(AxessMethod.MINI_PILL)?.get(today) == PillMark.TAKEN }
        assertEquals(listOf(AxessMethod.MINI_PILL), model.tracking.value!!.methods)
    }

    @Test
    fun editingADiaryEntryUpdatesItInPlaceAndKeepsTheCondomAnswer() {
        val day = LocalDate.now().minusDays(1).toEpochDay()
        var saved = 0
        // The partner name is saved with padding, and the check below expects it trimmed, as the
        // note is.
        model.saveDiary(SexDiaryEntry(epochDay = day, timeOfDay = "21:00", partnerName = " Sam ", condomUsed = true), isNew = true, remind = false) { saved++ }
        await { saved == 1 }
        val first = runBlocking { store.sexDiaryEntries.first() }.single()
        // isNew = false with the same id updates the entry, and single() proves no second entry
        // was added.
        model.saveDiary(first.copy(note = " met again ", condomUsed = true), isNew = false, remind = false) { saved++ }
        await { saved == 2 }
        val entry = runBlocking { store.sexDiaryEntries.first() }.single()
        assertEquals(first.id to "Sam", entry.id to entry.partnerName)
        assertEquals("met again", entry.note)
        // No contraception is tracked, so the entry is not covered, yet the condom answer stands.
        assertTrue(entry.condomUsed && !entry.contraceptionCovered)
        await { model.tracking.value?.day(LocalDate.ofEpochDay(day))?.sex == true }
    }
}
