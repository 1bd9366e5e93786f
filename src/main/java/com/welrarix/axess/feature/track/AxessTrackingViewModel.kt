/*
 * Merges nine source flows (the tracker store's logs and profile, plus onboarding state) into one
 * AxessTracking snapshot through AxessTrackingMapper, and writes each user edit back to the store
 * that owns that record. Every edit runs in viewModelScope under a single Mutex, so saves never
 * interleave. A save reads the latest stored lists with first(), then adds, replaces or deletes
 * single records keyed by epoch day. The derived snapshot is used to compare old and new values
 * and to pick a coil device. Failures reach the UI either as a string-resource id on messages or
 * through a caller's callback, and some saves also update reminder managers or thread-reminder
 * settings.
 */
package com.welrarix.axess.feature.track

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessDiary
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessProfileData
import com.welrarix.axess.core.data.AxessProtection
import com.welrarix.axess.core.data.AxessSources
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.AxessTrackingMapper
import com.welrarix.axess.core.data.CocPillLog
import com.welrarix.axess.core.data.Cover
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.DepoInjection
import com.welrarix.axess.core.data.DiaryContraception
import com.welrarix.axess.core.data.DiaryCoverage
import com.welrarix.axess.core.data.LastStiTest
import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.PopPillLog
import com.welrarix.axess.core.data.PopPillType
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.Protection
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.ThreadCheckLog
import com.welrarix.axess.core.data.ThreadCheckOutcome
import com.welrarix.axess.core.data.ThreadDevice
import com.welrarix.axess.core.data.ThreadMark
import com.welrarix.axess.core.data.ThreadReminderConsent
import com.welrarix.axess.core.data.ThreadReminderSettingsStore
import com.welrarix.axess.core.data.ThreadReminderTiming
import com.welrarix.axess.core.data.TrackerStore
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reads and writes the unified Tracking (Axess) data model. It unions the period, pill
 * (combined + mini), PrEP, Depo, and coil stores into one tracking model and writes user
 * edits back to the right backing store.
 */
class AxessTrackingViewModel(
    private val store: TrackerStore,
    private val onboarding: OnboardingStore,
    private val context: Context,
) : ViewModel() {
    /**
     * combine with more than five flows hands over an Array of Any?, so each entry is cast back by
     * position. Because stateIn uses Eagerly with a null start, tracking stays null until every
     * one of the nine flows has emitted at least once, and callers must handle that.
     */
    @Suppress("UNCHECKED_CAST")
    val tracking: StateFlow<AxessTracking?> =
        combine(
            store.cycleLogs,
            store.cocLogs,
            store.popLogs,
            store.prepLogs,
            store.threadChecks,
            store.depoInjections,
            store.sexDiaryEntries,
            store.axessProfile,
            onboarding.state,
        ) { arr ->
            val cycle = arr[0] as List<CycleDayLog>
            // The indices follow the argument order of combine above, so adding or reordering a
            // source flow means shifting every index here.
            val coc = arr[1] as List<CocPillLog>
            val pop = arr[2] as List<PopPillLog>
            val prep = arr[3] as List<PrepDoseLog>
            val threads = arr[4] as List<ThreadCheckLog>
            val depo = arr[5] as List<DepoInjection>
            val diary = arr[6] as List<SexDiaryEntry>
            val profile = arr[7] as AxessProfileData
            val onboard = arr[8] as OnboardingState
            // threadDevice is the device of the thread check with the highest epochDay, or null
            // when there are no checks.
            AxessTrackingMapper.build(
                AxessSources(
                    cycle = cycle,
                    coc = coc,
                    pop = pop,
                    prep = prep,
                    threads = threads,
                    depo = depo,
                    diary = diary,
                    profile = profile,
                    legacyMethods = onboard.trackedContraceptionMethods,
                    threadDevice = threads.maxByOrNull { it.epochDay }?.device,
                ),
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Returns null until the first snapshot exists. The day defaults to today's date in the
     * device's time zone.
     */
    fun protection(day: LocalDate = LocalDate.now()): Protection? =
        tracking.value?.let { AxessProtection.on(it, day) }

    /**
     * Like protection, this is null before the first snapshot arrives.
     */
    fun cover(): Cover? = tracking.value?.let { AxessProtection.cover(it) }

    // One-shot status messages for the UI to show (failed saves).
    private val _messages = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    /**
     * No value is replayed, so a message emitted while nothing collects is lost. tryEmit also
     * drops a message once the four buffer slots are full.
     */
    val messages: SharedFlow<Int> = _messages.asSharedFlow()

    // Run a save in viewModelScope, one at a time under this lock. A failed save emits a
    // message when no callback is given; the optional callback hears the outcome instead.
    private val writes = Mutex()

    /**
     * Only block runs under the lock, so onResult runs after the lock has been released. A nested
     * save inside block must call the suspend helpers directly, because Mutex is not reentrant and
     * calling write again would launch a separate coroutine.
     */
    private fun write(onResult: ((Boolean) -> Unit)? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            val wrote =
                try {
                    writes.withLock { block() }
                    true
                } catch (e: CancellationException) {
                    // Rethrowing lets cancellation of viewModelScope end the coroutine without
                    // counting as a failed save, so onResult is not called in that case.
                    throw e
                } catch (e: Exception) {
                    // A message is emitted only when no callback was given, so a caller that
                    // passes onResult gets the outcome instead of a message.
                    if (onResult == null) _messages.tryEmit(R.string.track_save_failed)
                    false
                }
            onResult?.invoke(wrote)
        }
    }

    // --- Methods ---

    fun setMethods(methods: List<AxessMethod>) {
        write { saveMethods(methods) }
    }

    private suspend fun saveMethods(methods: List<AxessMethod>) {
        // distinct plus sorting by enum ordinal gives a canonical stored order. For example, input
        // [B, A, B], where A comes first in the enum, is stored as [A, B].
        val ordered = methods.distinct().sortedBy { it.ordinal }
        // The profile keeps method ids and is written before the legacy onboarding list, which is
        // kept in step on the next line.
        store.updateAxessProfile { it.copy(methods = ordered.map { m -> m.id }) }
        onboarding.setTrackedContraceptionMethods(AxessMethod.toLegacy(ordered))
    }

    fun toggleMethod(method: AxessMethod) {
        write {
            // Stored ids that fromId cannot map are dropped. When the profile has no method list,
            // this uses the snapshot's methods, or an empty list if no snapshot exists yet.
            val current =
                store.axessProfile.first().methods?.mapNotNull { AxessMethod.fromId(it) }
                    ?: tracking.value?.methods.orEmpty()
            // Toggling a method that is present removes it, and any other method is appended;
            // saveMethods then restores the canonical order.
            val next = if (method in current) current - method else current + method
            saveMethods(next)
        }
    }

    // --- Upcoming dates (also: manual start dates for methods where dates aren't derived) ---

    fun setDate(
        key: String,
        date: LocalDate?,
    ) {
        write {
            // The previous date is read from the snapshot before saving, because turnsReminderOn
            // compares the old value with the new one.
            val previous = tracking.value?.dates?.get(key)
            saveDate(key, date)
            // Setting a date that turns its reminder on opts the user in to that reminder.
            val reminder = TrackerReminderPlan.reminderForDate(key)
            // reminderForDate returns null for keys that have no reminder, so those dates never
            // change opt-in.
            if (reminder != null && TrackerReminderPlan.turnsReminderOn(previous, date)) {
                TrackerReminderManager.setOptedIn(context, reminder, true)
            }
        }
    }

    private suspend fun saveDate(
        key: String,
        date: LocalDate?,
    ) {
        // The "injection" key is stored as Depo records instead of in the profile's date map.
        if (key == "injection") {
            val existing = store.depoInjections.first()
            // The mapper picks Add, Replace, Remove or None from the stored injections and the new
            // date.
            when (val edit = AxessTrackingMapper.injectionEdit(existing, date)) {
                is AxessTrackingMapper.InjectionEdit.Add -> store.saveDepoInjection(edit.injection)
                is AxessTrackingMapper.InjectionEdit.Replace -> {
                    // The old record, keyed by its epoch day, is removed before the moved one is
                    // saved.
                    store.deleteDepoInjection(edit.oldEpochDay)
                    store.saveDepoInjection(edit.injection)
                }
                is AxessTrackingMapper.InjectionEdit.Remove -> store.deleteDepoInjection(edit.epochDay)
                AxessTrackingMapper.InjectionEdit.None -> Unit
            }
            return
        }
        // Every other key is kept in the profile as an epoch day; a null date removes the key. For
        // example, 1970-01-11 is stored as 10.
        store.updateAxessProfile {
            it.copy(
                dates =
                    if (date == null) {
                        it.dates - key
                    } else {
                        it.dates + (key to date.toEpochDay())
                    },
            )
        }
    }

    /**
     * Save or move the latest Depo injection, mark the method tracked, and opt in to the
     * Depo reminder. A null [date] while [editingLatest] deletes the latest injection.
     *
     * [onResult] hears whether the save went through; a failure emits no message.
     */
    fun saveInjection(
        date: LocalDate?,
        editingLatest: Boolean,
        onResult: (Boolean) -> Unit = {},
    ) {
        // This locks the same Mutex as write, but it does not go through write, so a failure never
        // emits a message and is reported only through onResult.
        viewModelScope.launch {
            val wrote =
                try {
                    writes.withLock {
                        val existing = store.depoInjections.first()
                        val today = LocalDate.now().toEpochDay()
                        // Latest means the newest injection on or before today. If every injection
                        // is in the future, it is the newest overall, and it is null when there
                        // are none.
                        val latest =
                            existing.filter { it.epochDay <= today }.maxByOrNull { it.epochDay }
                                ?: existing.maxByOrNull { it.epochDay }
                        if (date != null) {
                            // No future dates, and no two injections on the same day.
                            require(date.toEpochDay() <= today)
                            // When editing, the latest injection is left out of the clash check,
                            // so saving it again on its own day is not treated as taken.
                            val occupied =
                                existing.any {
                                    it.epochDay == date.toEpochDay() &&
                                        it != (if (editingLatest) latest else null)
                                }
                            if (editingLatest && latest != null) {
                                require(!occupied)
                                // Moving keeps the latest record's other fields and only changes
                                // its day. Saving the same day writes nothing.
                                if (latest.epochDay != date.toEpochDay()) {
                                    store.deleteDepoInjection(latest.epochDay)
                                    store.saveDepoInjection(latest.copy(epochDay = date.toEpochDay()))
                                }
                            } else {
                                // Only add a new injection when no other one is on that day.
                                if (!occupied) store.saveDepoInjection(DepoInjection(date.toEpochDay()))
                            }
                            val saved = savedMethods()
                            // saveMethods is called directly because the lock is already held
                            // here.
                            if (AxessMethod.INJECTION !in saved) saveMethods(saved + AxessMethod.INJECTION)
                            TrackerReminderManager.setOptedIn(context, Reminder.DEPO, true)
                        } else if (editingLatest && latest != null) {
                            store.deleteDepoInjection(latest.epochDay)
                        }
                    }
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
            onResult(wrote)
        }
    }

    // --- Patch cycle length ---

    fun setPatchNumber(number: Int) = write { store.updateAxessProfile { it.copy(patchNumber = number) } }

    /**
     * Hours are stored as given, with no range check here. A null miniPillHours in the profile
     * lets savePillLocked pick a default.
     */
    fun setMiniPillHours(hours: Int) = write { store.updateAxessProfile { it.copy(miniPillHours = hours) } }

    // --- Per-day entry ---

    /**
     * Save a whole day's edits in one write, under one lock.
     */
    fun saveDay(
        date: LocalDate,
        day: AxessDay,
        onResult: ((Boolean) -> Unit)? = null,
    ) {
        // Cycle, pill, PrEP and thread changes for the day are all made inside one locked block.
        write(onResult) { saveDayLocked(date, day) }
    }

    /**
     * The new mark is merged into the snapshot's current day, or into an empty AxessDay when no
     * snapshot exists. The snapshot is read when the block runs, which is after any earlier queued
     * save.
     */
    fun setPill(
        date: LocalDate,
        mark: PillMark?,
    ) = write { saveDayLocked(date, tracking.value?.day(date)?.copy(pill = mark) ?: AxessDay(pill = mark)) }

    /** Record a pill mark for one specific pill method, regardless of what's currently on the day. */
    fun setPill(
        method: AxessMethod,
        date: LocalDate,
        mark: PillMark?,
        onSaved: () -> Unit = {},
    ) = write {
        val model = this
        // For a non-pill method, require throws, write emits the failure message, and onSaved is
        // not called.
        require(method.isPill)
        val current = model.savedMethods()
        // Adding a mark for an untracked pill method starts tracking it. Clearing a mark never
        // removes a method.
        val updated = if (mark != null && method !in current) current + method else current
        // The identity check is true only when a new list was built on the line above, so the
        // profile is rewritten only when a method was added.
        if (updated !== current) model.saveMethods(updated)
        savePillLocked(method, date.toEpochDay(), mark)
        onSaved()
    }

    /**
     * Reads only stored sources and never the tracking snapshot. The fallback to legacy onboarding
     * choices and the latest thread device applies when the profile has no method list.
     */
    private suspend fun savedMethods(): List<AxessMethod> =
        store.axessProfile.first().methods?.mapNotNull { AxessMethod.fromId(it) }
            ?: AxessMethod.fromLegacy(
                onboarding.state.first().trackedContraceptionMethods,
                store.threadChecks.first().maxByOrNull { it.epochDay }?.device,
            )

    /**
     * Callers already hold the writes lock.
     */
    private suspend fun savePillLocked(
        method: AxessMethod,
        epoch: Long,
        mark: PillMark?,
    ) {
        when (method) {
            AxessMethod.COMBINED_PILL -> {
                val existing = store.cocLogs.first().firstOrNull { it.epochDay == epoch }
                val updated = AxessTrackingMapper.cocLogFor(epoch, mark, existing)
                // A null result from the mapper means nothing remains to store for that day, so
                // any stored log is deleted.
                if (updated == null) {
                    if (existing != null) store.deleteCocLog(epoch)
                } else if (updated != existing) {
                    store.saveCocLog(updated)
                }
            }

            AxessMethod.MINI_PILL ->
                {
                    val existing = store.popLogs.first()
                    val existingDay = existing.firstOrNull { it.epochDay == epoch }
                    // The profile setting wins. Otherwise the default is 12 when the newest
                    // mini-pill log is DESOGESTREL, and 3 in every other case, including when
                    // there are no logs.
                    val defaultHours =
                        store.axessProfile
                            .first()
                            .miniPillHours
                            ?: if (existing.maxByOrNull { it.epochDay }?.type == PopPillType.DESOGESTREL) 12 else 3
                    val updated = AxessTrackingMapper.popLogFor(epoch, mark, defaultHours, existingDay)
                    if (updated == null) {
                        if (existingDay != null) store.deletePopLog(epoch)
                    } else if (updated != existingDay) {
                        store.savePopLog(updated)
                    }
                }

            else -> error("Not a pill method")
        }
    }

    fun setPrep(
        date: LocalDate,
        taken: Boolean,
    ) = write { saveDayLocked(date, tracking.value?.day(date)?.copy(prep = taken) ?: AxessDay(prep = taken)) }

    fun setThreads(
        date: LocalDate,
        mark: ThreadMark?,
    ) = write { saveDayLocked(date, tracking.value?.day(date)?.copy(threads = mark) ?: AxessDay(threads = mark)) }

    /**
     * Only stores whose field differs from the snapshot's day are touched, except the cycle log,
     * which is recomputed on every call.
     */
    private suspend fun saveDayLocked(
        date: LocalDate,
        day: AxessDay,
    ) {
        // With no snapshot, an empty AxessTracking supplies the day used for comparison.
        val value = tracking.value ?: AxessTracking()
        val existingDay = value.day(date)
        val epoch = date.toEpochDay()

        // Period: save the day's cycle log, or delete it when nothing remains to log.
        val existingLog = store.cycleLogs.first().firstOrNull { it.epochDay == epoch }
        // A null result means the day has nothing left to log as a period entry.
        val updatedCycle = AxessTrackingMapper.cycleLogFor(epoch, day, existingLog)
        if (updatedCycle != null) {
            if (updatedCycle != existingLog) store.saveCycleLog(updatedCycle)
        } else if (existingLog != null) {
            store.deleteCycleLog(epoch)
        }

        // The pill mark is written to every tracked pill method. If no pill method is tracked, the
        // change is not stored anywhere.
        if (day.pill != existingDay.pill) {
            val pillMethods = savedMethods().filter { it.isPill }
            for (method in pillMethods) {
                savePillLocked(method, epoch, day.pill)
            }
        }

        if (day.prep != existingDay.prep) {
            val existing = store.prepLogs.first().firstOrNull { it.epochDay == epoch }
            // Unlike the pill and cycle branches, a non-null PrEP log is saved even when it equals
            // the stored one.
            val updated = AxessTrackingMapper.prepLogFor(epoch, day.prep, existing)
            if (updated == null) {
                if (existing != null) store.deletePrepLog(epoch)
            } else {
                store.savePrepLog(updated)
            }
        }

        if (day.threads != existingDay.threads) {
            when (day.threads) {
                // Clearing the mark deletes that day's thread check.
                null -> store.deleteThreadCheck(epoch)
                ThreadMark.OK -> {
                    store.recordThreadOutcome(
                        coilDevice(value),
                        ThreadCheckOutcome.NORMAL,
                        epoch,
                    )
                }

                ThreadMark.DIFFERENT -> {
                    store.recordThreadOutcome(
                        coilDevice(value),
                        ThreadCheckOutcome.DIFFERENT,
                        epoch,
                    )
                }
            }
        }
    }

    /**
     * An explicit coil method decides the device. Otherwise the hormonal device is chosen only
     * when hormonal is tracked and copper is not, so tracking both or neither gives the copper
     * device.
     */
    private fun coilDevice(
        value: AxessTracking,
        method: AxessMethod? = null,
    ): ThreadDevice =
        when (method) {
            AxessMethod.HORMONAL_COIL -> ThreadDevice.IUS_HORMONAL
            AxessMethod.COPPER_COIL -> ThreadDevice.IUD_COPPER
            else ->
                if (value.has(AxessMethod.HORMONAL_COIL) &&
                    !value.has(AxessMethod.COPPER_COIL)
                ) {
                    ThreadDevice.IUS_HORMONAL
                } else {
                    ThreadDevice.IUD_COPPER
                }
        }

    fun threadCheck(
        method: AxessMethod,
        mark: ThreadMark,
    ) {
        write {
            // A thread check from this entry point is always recorded for today, whatever day the
            // UI shows.
            val today = LocalDate.now().toEpochDay()
            val value = tracking.value ?: AxessTracking()
            store.recordThreadOutcome(
                coilDevice(value, method),
                if (mark == ThreadMark.OK) ThreadCheckOutcome.NORMAL else ThreadCheckOutcome.DIFFERENT,
                today,
            )
        }
    }

    /** Adds the coil to the tracked methods and turns on a calendar thread-check reminder from today to a month out. */
    fun remindThreadsInAMonth(
        method: AxessMethod,
        onSaved: () -> Unit = {},
    ) {
        write {
            val model = this
            require(method.isCoil)
            // Saved profile methods win; otherwise fall back to the legacy onboarding choices and latest thread check.
            val methods = model.store.axessProfile.first().methods?.mapNotNull { AxessMethod.fromId(it) }
                ?: AxessMethod.fromLegacy(
                    model.onboarding.state.first().trackedContraceptionMethods,
                    model.store.threadChecks.first().maxByOrNull { it.epochDay }?.device,
                )
            // If the coil is already listed, saveMethods' distinct keeps it from being stored
            // twice.
            model.saveMethods(methods + method)
            // This local store shadows the tracker store field. From here on, the tracker store is
            // only reachable as model.store.
            val store = ThreadReminderSettingsStore.get(model.context)
            val today = LocalDate.now()
            val device = model.coilDevice(model.tracking.value ?: AxessTracking(), method)
            // The settings copy is positional, so the argument order must match the settings type.
            // If save returns false, check throws, write emits the failure message, and onSaved is
            // skipped. plusMonths clamps to the month's last day, so January 31 gives the end of
            // February.
            check(store.save(store.settings.value.copy(ThreadReminderConsent.YES, device, ThreadReminderTiming.CALENDAR, today.toEpochDay(), today.plusMonths(1).toEpochDay(), 1)))
            // Reminders are reconciled only after the new settings were saved.
            TrackerReminderManager.reconcile(model.context)
            onSaved()
        }
    }

    // --- STI tests ---

    fun setLastTest(test: LastStiTest?) {
        write {
            store.updateAxessProfile { it.copy(lastTest = test) }
        }
    }

    // --- Diary ---

    /**
     * Save a diary entry (a new one, or an edit of a stored one) and, when the user turned the
     * reminder on, queue a reminder.
     * [onFailed] runs only when the entry did not persist; without it, a failure emits a message.
     */
    fun saveDiary(
        entry: SexDiaryEntry,
        isNew: Boolean,
        remind: Boolean,
        onFailed: (() -> Unit)? = null,
        onSaved: () -> Unit,
    ) = write(onFailed?.let { fail -> { wrote: Boolean -> if (!wrote) fail() } }) {
        // onFailed is wrapped into a result callback that fires only on failure. When onFailed is
        // null, write emits the failure message instead.
        val model = this
        val zone = ZoneId.systemDefault()
        // A reminder is queued only when the caller asked for one, the entry qualifies, and the
        // user is opted in to diary reminders.
        val optedIn = remind && AxessDiary.reminds(entry) && DiaryReminderManager.state(model.context).optedIn
        // A snapshot is taken only when the entry has an encounter time. It uses the stored
        // onboarding state and contraception logs read at save time.
        val capturedSnapshot = entry.encounterDateTime()
            ?.let { DiaryContraception.at(it, zone, entry.condomUsed, model.onboarding.state.first(), model.store.diaryContraceptionLogs.first()) }
        // A blank note is stored as null. Without an encounter time, contraceptionCovered becomes
        // false and the earlier snapshot is kept.
        val saved = entry.copy(partnerName = entry.partnerName.trim(), note = entry.note?.trim()?.takeIf { it.isNotEmpty() }, contraceptionCovered = capturedSnapshot?.coverage == DiaryCoverage.COVERED, contraceptionSnapshot = capturedSnapshot ?: entry.contraceptionSnapshot)
        // The store schedules the reminder after the entry is stored.
        if (isNew) model.store.saveSexDiaryEntry(saved, optedIn) else model.store.updateSexDiaryEntry(saved, optedIn)
        // The linked day comes from entry.epochDay.
        val date = LocalDate.ofEpochDay(entry.epochDay)
        val day = model.tracking.value?.day(date) ?: AxessDay()
        // The day is marked as having sex only if it is not marked yet. saveDayLocked is called
        // directly because this block already holds the lock.
        if (!day.sex) model.saveDayLocked(date, day.copy(sex = true))
        onSaved()
    }

    fun deleteDiary(id: Long) = write { store.deleteSexDiaryEntry(id) }

    /**
     * Push the reminder for this entry out a week.
     */
    fun snoozeDiary(entry: SexDiaryEntry) = write {
        // Snoozes are stored per entry id, and a new snooze overwrites the entry's earlier date.
        // It is set seven days from today.
        store.updateAxessProfile {
            it.copy(
                diarySnoozedUntil =
                    it.diarySnoozedUntil + (entry.id to LocalDate.now().plusDays(7).toEpochDay()),
            )
        }
        // Only move the live reminder when it belongs to this entry.
        val state = DiaryReminderManager.state(context)
        // The current revision is passed along with the snooze call.
        if (state.entryId == entry.id) DiaryReminderManager.snooze(context, state.revision)
    }

    fun stopDiaryReminder(entry: SexDiaryEntry) = write {
        // The entry id is added to the profile's reminder-off collection even when no live
        // reminder exists.
        store.updateAxessProfile { it.copy(diaryReminderOff = it.diaryReminderOff + entry.id) }
        // This only clears a reminder that is already live for this entry.
        if (DiaryReminderManager.state(context).entryId == entry.id) {
            DiaryReminderManager.onDelete(context, entry.id)
        }
    }
}

/** Injection point for [AxessTrackingViewModel]. */
val LocalAxessTracking: ProvidableCompositionLocal<AxessTrackingViewModel> = staticCompositionLocalOf {
    // Reading the local without a provider throws at once. Because it is a static local, changing
    // the provided value recomposes the whole subtree beneath the provider.
    error("No AxessTrackingViewModel provided")
}
