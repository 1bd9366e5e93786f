package com.welrarix.axess.feature.track

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.core.data.PrepReminderPlanItem
import com.welrarix.axess.core.data.TrackerStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** PrEP dose log state, backed by [TrackerStore]. */
class PrepTrackerViewModel(private val store: TrackerStore) : ViewModel() {
    val saveFeedback = TrackerSaveFeedback()

    /** All logged days; null until the store has emitted. */
    val editableLogs: StateFlow<List<PrepDoseLog>?> =
        store.prepLogs.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** All logged days. */
    val logs = store.prepLogs.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message  // from save() / setMode() / delete()

    /** The user's chosen PrEP dosing mode, read from the profile. Null until one is chosen
     * (or if the stored name matches no [PrepRegimen]). */
    val chosenMode: StateFlow<PrepRegimen?> =
        store.axessProfile.map { profile ->
            profile.prepRegimen?.let { name -> PrepRegimen.entries.firstOrNull { it.name == name } }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun setMode(mode: PrepRegimen) {
        viewModelScope.launch {
            try {
                store.updateAxessProfile { it.copy(prepRegimen = mode.name) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _message.value = "Could not save your choice. Please try again."
            }
        }
    }

    fun save(
        epochDay: Long,
        regimen: PrepRegimen,
        taken: Boolean,
        missed7: Int,
        loading: Boolean,
        follow24: Boolean,
        follow48: Boolean,
        sex: Boolean,
    ) = save(PrepDoseLog(epochDay, regimen, taken, missed7, loading, follow24, follow48, sex))

    /**
     * Saves the log form for [epochDay] as one [PrepDoseLog]: only the fields of [regimen] are
     * kept, and a dose time only when [taken]. [dayStart] is the start of that day in epoch millis;
     * a [restart] stamps it as the daily start, otherwise the latest daily start among
     * [knownRows] up to that day is reused.
     */
    fun save(
        dayStart: Long,
        epochDay: Long,
        regimen: PrepRegimen,
        taken: Boolean,
        missed: Int,
        loading: Boolean,
        sex: Boolean,
        actualDoseTime: Long,
        actualLoadingDoseTime: Long,
        mostRecentSexAt: Long,
        restart: Boolean,
        manyDays: Boolean,
        reminderMinutes: Int,
        reminderEnabled: Boolean,
        correctExistingSexEvent: Boolean,
        knownRows: List<PrepDoseLog>,
    ) {
        // Only logs on or before the selected day count, e.g. logs for days 10 and 12 with starts 1000
        // and 2000 and a cutoff of 11 leave just [1000].
        val priorDailyStart = knownRows
            .filter { it.epochDay <= epochDay }
            .mapNotNull { it.dailyStartedAt }
        // Latest daily start among logs up to the selected day, used when no new start is set.
        val effectivePriorStart = priorDailyStart.maxOrNull()
        save(
            PrepDoseLog(
                epochDay = epochDay,
                regimen = regimen,
                takenToday = taken,
                missedDosesLast7 = if (regimen == PrepRegimen.DAILY) missed else 0,
                loadingDoseTaken = regimen == PrepRegimen.EVENT_BASED && loading,
                sexPlannedOrHappened = regimen == PrepRegimen.EVENT_BASED && sex,
                doseTakenAt = if (taken) actualDoseTime else null,
                loadingDoseAt = if (regimen == PrepRegimen.EVENT_BASED && loading) {
                    actualLoadingDoseTime
                } else {
                    null
                },
                lastSexAt = if (regimen == PrepRegimen.EVENT_BASED && sex) {
                    mostRecentSexAt
                } else {
                    null
                },
                dailyStartedAt = if (regimen == PrepRegimen.DAILY) {
                    // A restart stamps the start of the selected day; otherwise the prior start is
                    // reused and stays null when no earlier log had one.
                    if (restart) dayStart else effectivePriorStart
                } else {
                    null
                },
                manyDosesMissed = if (regimen == PrepRegimen.DAILY) manyDays else null,
                reminderMinuteOfDay = reminderMinutes,
                remindersEnabled = reminderEnabled,
            ),
            correctingEncounter = correctExistingSexEvent,
        )
    }

    /** Saves a full entry for its day. Guarded so a double-tap can't save twice.
     *
     * The entry is first merged into the current logs and validated; if the policy rejects it,
     * its reason is shown as the message and nothing is written. */
    fun save(
        log: PrepDoseLog,
        correctingEncounter: Boolean = false,
        onSaved: () -> Unit = {},
    ) {
        if (saveFeedback.isSaving) return
        // Clears the previous error so it doesn't linger through a new attempt.
        _message.value = null
        saveFeedback.launch(viewModelScope, onSaved, log.epochDay) {
            // The policy checks the merged entry for the day, not the raw input, because the
            // stored entry may already hold fields the new log lacks.
            val upserted = PrepPolicy.upsert(store.prepLogs.first(), log, correctingEncounter)
            // first() throws if the merged list has no entry for this day, which also aborts the
            // save.
            val savedEntry = upserted.first { it.epochDay == log.epochDay }
            val invalid = PrepPolicy.validationError(savedEntry, System.currentTimeMillis())
            if (invalid != null) {
                // Surface the policy's reason to the user.
                _message.value = invalid
                // Throwing ends the block before anything is written; the message set just above
                // is what the user sees.
                throw IllegalArgumentException("Invalid PrEP log")
            }
            store.savePrepLog(log, correctingEncounter)
        }
    }

    /** The reminder plan for the current logs. */
    fun reminderPlan(nowMillis: Long = System.currentTimeMillis()): List<PrepReminderPlanItem> =
        PrepPolicy.reminderPlan(logs.value, nowMillis)

    /** One-tap "I took my dose today". Marks today's entry taken, or creates a Daily entry for
     * today. Guarded vs double-tap (see [TrackerSaveFeedback]). */
    fun quickLogToday(onSaved: () -> Unit = {}) {
        if (saveFeedback.isSaving) return
        _message.value = null
        // Today is fixed from the default time zone at tap time, so a save that runs after
        // midnight still lands on the day tapped.
        val today = java.time.LocalDate.now().toEpochDay()
        saveFeedback.launch(viewModelScope, onSaved) {
            val nowMs = System.currentTimeMillis()
            val allLogs = store.prepLogs.first()
            val todayLog = allLogs.find { it.epochDay == today }
            // Fallback carries the most-recently-RECORDED entry's reminder settings.
            val latest = allLogs.maxByOrNull { it.recordedAt ?: 0L }
            val toSave = if (todayLog != null) {
                // An existing dose time is kept, so tapping again doesn't move it.
                todayLog.copy(takenToday = true, doseTakenAt = todayLog.doseTakenAt ?: nowMs)
            } else {
                PrepDoseLog(
                    epochDay = today, regimen = PrepRegimen.DAILY, takenToday = true, doseTakenAt = nowMs,
                    // Carry the latest Daily start and the reminder settings into the new entry.
                    dailyStartedAt = allLogs.mapNotNull { it.dailyStartedAt }.maxOrNull(),
                    reminderMinuteOfDay = latest?.reminderMinuteOfDay,
                    remindersEnabled = latest?.remindersEnabled,
                )
            }
            store.savePrepLog(toSave)
        }
    }

    fun delete(epochDay: Long) {
        // Not guarded by saveFeedback, so delete can run while a save is in flight.
        viewModelScope.launch {
            try {
                store.deletePrepLog(epochDay)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _message.value = "Could not delete the log. Please try again."
            }
        }
    }
}
