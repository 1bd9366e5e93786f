/*
 * Persists tracker records (cycle days, injections, pill, PrEP, thread-check and CHC logs, diary
 * entries and a profile) as JSON strings under string keys of one Preferences DataStore, and
 * exposes them as cold flows. Each read flow wraps the DataStore data flow with its own collector,
 * which decodes one or more keys from every snapshot, falls back to empty lists or a default
 * profile, and sorts the single-list results. Tracker writes are read-modify-write edits run
 * inside TrackerReminderManager.change. Sex diary writes skip that wrapper, serialize on a shared
 * mutex and report to DiaryReminderManager. clearAll resets reminder state before it wipes the
 * store.
 */
package com.welrarix.axess.core.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.DiaryReminderPolicy
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.core.notifications.TrackerReminderSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The preferencesDataStore delegate gives one DataStore per process for this name, so every
 * TrackerStore instance reads and edits the same file.
 */
private val Context.trackerDataStore by preferencesDataStore(name = "axess_trackers")

/** Local tracker persistence. */
class TrackerStore(private val context: Context) {
    // Each key holds one JSON string: a JSON array for the log lists and an object for the
    // profile, while the sex diary string is produced by SexDiaryRecords.
    internal object Keys {
        val CYCLE_LOGS = stringPreferencesKey("cycle_logs")
        val DEPO_INJECTIONS = stringPreferencesKey("depo_injections")
        val COC_LOGS = stringPreferencesKey("coc_logs")
        val POP_LOGS = stringPreferencesKey("pop_logs")
        val PREP_LOGS = stringPreferencesKey("prep_logs")
        val SEX_DIARY = stringPreferencesKey("sex_diary")
        val THREAD_CHECKS = stringPreferencesKey("thread_checks")
        val CHC_LOGS = stringPreferencesKey("chc_logs")
        val AXESS_PROFILE = stringPreferencesKey("axess_profile")
    }

    // ignoreUnknownKeys lets stored JSON that carries fields the current classes lack still decode
    // rather than fall back to empty. Every collector and edit helper in this file shares this
    // instance.
    internal val json = Json { ignoreUnknownKeys = true }

    /** Each list is decoded afresh from every snapshot, newest first. */
    val cycleLogs: Flow<List<CycleDayLog>> = CycleLogsFlow(context.trackerDataStore.data, this)
    val depoInjections: Flow<List<DepoInjection>> = DepoInjectionsFlow(context.trackerDataStore.data, this)
    val cocLogs: Flow<List<CocPillLog>> = CocLogsFlow(context.trackerDataStore.data, this)
    val popLogs: Flow<List<PopPillLog>> = PopLogsFlow(context.trackerDataStore.data, this)
    val prepLogs: Flow<List<PrepDoseLog>> = PrepLogsFlow(context.trackerDataStore.data, this)
    // Needs no store because SexDiaryRecords does its own decoding.
    val sexDiaryEntries: Flow<List<SexDiaryEntry>> = SexDiaryEntriesFlow(context.trackerDataStore.data)
    /**
     * Reads all four lists from one preferences snapshot, so they are consistent with each other.
     */
    val diaryContraceptionLogs: Flow<DiaryContraceptionLogs> =
        DiaryContraceptionLogsFlow(context.trackerDataStore.data, this)
    // Decodes seven lists and the profile from one snapshot, so a reminder calculation never mixes
    // two states of the store.
    val reminderSnapshot: Flow<TrackerReminderSnapshot> = TrackerReminderFlow(context.trackerDataStore.data, this)
    val threadChecks: Flow<List<ThreadCheckLog>> = ThreadChecksFlow(context.trackerDataStore.data, this)
    val chcLogs: Flow<List<CHCLog>> = ChcLogsFlow(context.trackerDataStore.data, this)
    // Emits a default AxessProfileData whenever the key is missing or unreadable.
    val axessProfile: Flow<AxessProfileData> = ProfileFlow(context.trackerDataStore.data, this)

    // The transform receives the decoded profile, or a default one if nothing readable is stored,
    // and its result replaces the whole stored object.
    suspend fun updateAxessProfile(transform: (AxessProfileData) -> AxessProfileData) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { UpdateAxessProfileEdit(this, transform)(it) }
        }
    }

    // Upsert by day: any log with the same epochDay is dropped and the new one is appended.
    // Example: stored days [10, 12] and a new log for day 12 give [10, new 12]. Stored order is
    // insertion order; the read flows sort.
    suspend fun saveCycleLog(log: CycleDayLog) = updateCycleLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    // Deleting a day that isn't stored leaves the list as it was, but the key is still re-encoded
    // and written.
    suspend fun deleteCycleLog(epochDay: Long) = updateCycleLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    // Same upsert-by-day rule as cycle logs, keeping at most one injection per epochDay.
    suspend fun saveDepoInjection(injection: DepoInjection) = updateDepoInjections { list ->
        list.filterNot { it.epochDay == injection.epochDay } + injection
    }

    suspend fun deleteDepoInjection(epochDay: Long) = updateDepoInjections { list ->
        list.filterNot { it.epochDay == epochDay }
    }

    // Same upsert-by-day rule, applied to the COC list.
    suspend fun saveCocLog(log: CocPillLog) = updateCocLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    suspend fun deleteCocLog(epochDay: Long) = updateCocLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    // Same upsert-by-day rule, applied to the POP list.
    suspend fun savePopLog(log: PopPillLog) = updatePopLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    suspend fun deletePopLog(epochDay: Long) = updatePopLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    // correctingEncounter is passed through to PrepPolicy.upsert, which decides how the new log
    // merges with the existing ones.
    suspend fun savePrepLog(log: PrepDoseLog, correctingEncounter: Boolean = false) {
        // remindersEnabled is nullable, so only an explicit true resumes the PREP reminder. The
        // resume call happens before the edit, and the edit can still fail.
        if (log.remindersEnabled == true) {
            TrackerReminderManager.resume(context, listOf(Reminder.PREP))
        }
        updatePrepLogs { logs ->
            val now = System.currentTimeMillis()
            // The log is stamped with recordedAt = now before the merge, so the stored copy
            // records when it was saved.
            val upserted = PrepPolicy.upsert(logs, log.copy(recordedAt = now), correctingEncounter)
            // Throwing inside edit aborts the DataStore transaction, so an invalid log is never
            // persisted. recordedAt and the validation use the same now.
            require(PrepPolicy.validationError(upserted.first { it.epochDay == log.epochDay }, now) == null) {
                "Invalid PrEP log"
            }
            upserted
        }
    }
    // Removes every PrEP log on that day without validation.
    suspend fun deletePrepLog(epochDay: Long) = updatePrepLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    // diaryWrites serializes diary saves, updates, deletes and clearAll across all TrackerStore
    // instances, so the revision read and the edit cannot interleave with another diary write.
    suspend fun saveSexDiaryEntry(
        entry: SexDiaryEntry,
        scheduleReminder: Boolean = false,
        onPersisted: () -> Unit = {},
    ) = diaryWrites.withLock {
        // The reminder revision is read before the edit and handed to onSaved together with the
        // persisted list.
        val knownRevision = DiaryReminderManager.state(context).revision
        var saved = emptyList<SexDiaryEntry>()
        updateSexDiaryEntries { entries ->
            // The new id is never below one past the highest stored id.
            val id = maxOf(entry.id, (entries.maxOfOrNull { it.id } ?: 0L) + 1L)
            // saved is captured inside the edit so that onSaved gets exactly the list that was
            // written. If the edit throws, the exception propagates, and onPersisted and
            // scheduling never run.
            entries + entry.copy(id = id, partnerName = entry.partnerName.trim()).also { saved = entries + it }
        }
        // Runs only after the DataStore edit has completed, and before any reminder scheduling.
        onPersisted()
        // The new entry was appended last, so saved.last().id is the id it was actually stored
        // under.
        if (scheduleReminder) DiaryReminderManager.onSaved(context, saved, knownRevision, saved.last().id)
    }

    // Replaces every stored entry whose id matches, trimming the partner name. Ids and positions
    // of the other entries are untouched.
    suspend fun updateSexDiaryEntry(
        entry: SexDiaryEntry,
        scheduleReminder: Boolean = false,
    ) = diaryWrites.withLock {
        val knownRevision = DiaryReminderManager.state(context).revision
        var saved = emptyList<SexDiaryEntry>()
        updateSexDiaryEntries { list ->
            saved = list.map {
                if (it.id == entry.id) entry.copy(partnerName = entry.partnerName.trim()) else it
            }
            saved
        }
        // When no stored entry has this id, the map leaves the list unchanged and no reminder is
        // scheduled.
        if (scheduleReminder && saved.any { it.id == entry.id }) {
            DiaryReminderManager.onSaved(context, saved, knownRevision, entry.id)
        }
    }
    // The reminder manager is told about the deletion before the entry is removed from storage.
    suspend fun deleteSexDiaryEntry(id: Long) = diaryWrites.withLock {
        DiaryReminderManager.onDelete(context, id)
        updateSexDiaryEntries { list -> list.filterNot { it.id == id } }
    }

    // Same upsert-by-day rule: the whole day's check is replaced. recordThreadOutcome merges into
    // a day instead.
    suspend fun saveThreadCheck(log: ThreadCheckLog) = updateThreadChecks { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    suspend fun deleteThreadCheck(epochDay: Long) = updateThreadChecks { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    // Shares the transform shape of the other list helpers, but for the thread-check key.
    private suspend fun updateThreadChecks(transform: (List<ThreadCheckLog>) -> List<ThreadCheckLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs -> updateThreadChecksPreferences(transform, prefs) }
        }
    }

    // Runs the append inside TrackerReminderManager.change, as the other tracker writes do.
    suspend fun recordThreadOutcome(device: ThreadDevice, outcome: ThreadCheckOutcome, day: Long) {
        TrackerReminderManager.change(context) {
            appendThreadOutcomeLocked(device, outcome, day)
        }
    }

    /** Adds the outcome to the day's thread check; called inside [TrackerReminderManager.change]. */
    internal suspend fun appendThreadOutcomeLocked(device: ThreadDevice, outcome: ThreadCheckOutcome, day: Long) {
        // Read, merge and write all happen in one edit, so concurrent outcomes for the same day
        // are not lost between a read and a write.
        context.trackerDataStore.edit { prefs ->
            val current = decode<ThreadCheckLog>(prefs[Keys.THREAD_CHECKS])
            // An existing log for the day gets the outcome through append. Otherwise a new
            // ThreadCheckLog is created for that day, device and outcome.
            val target = current.firstOrNull { it.epochDay == day }
                ?.append(device, outcome)
                ?: ThreadCheckLog(day, device, outcome)
            // The day's log is removed and re-added, so it moves to the end of the stored list. If
            // the stored list can't be decoded, decode returns empty and this write keeps only
            // this day.
            prefs[Keys.THREAD_CHECKS] = json.encodeToString(current.filterNot { it.epochDay == day } + target)
        }
    }

    // CHC logs are keyed by day and method together, so two methods logged on the same day
    // coexist.
    suspend fun saveChcLog(log: CHCLog) = updateChcLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay && it.method == log.method } + log
    }

    // Removes only the log matching both method and day.
    suspend fun deleteChcLog(method: CHCMethod, epochDay: Long) = updateChcLogs { logs ->
        logs.filterNot { it.epochDay == epochDay && it.method == method }
    }

    private suspend fun updateChcLogs(transform: (List<CHCLog>) -> List<CHCLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { UpdateChcLogsEdit(this, transform)(it) }
        }
    }

    // Order matters: diary reminders are stopped and reset first, then thread and tracker reminder
    // settings, and the tracker data last. Each commit is checked, so a failed reset throws
    // IllegalStateException before the data is wiped.
    suspend fun clearAll() {
        diaryWrites.withLock {
            // Locks the DiaryReminderManager object monitor around stop and the state rewrite, so
            // code that also synchronizes on it sees both or neither.
            synchronized(DiaryReminderManager) {
                DiaryReminderManager.stop(context)
                // commit writes synchronously and returns false on failure, which check turns into
                // an exception. The stored state is whatever DiaryReminderPolicy.stop returns,
                // encoded with the shared json.
                check(context.getSharedPreferences(DiaryReminderManager.PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(DiaryReminderManager.KEY_STATE, json.encodeToString(DiaryReminderPolicy.stop()))
                    .commit()) { "Couldn't reset diary reminder settings" }
            }
            TrackerReminderManager.change(context) {
                check(ThreadReminderSettingsStore.get(context).reset()) { "Couldn't reset thread settings" }
                synchronized(TrackerReminderManager) {
                    // Stops each reminder listed in TrackerReminderPlan.reminders before its
                    // settings file is cleared.
                    TrackerReminderPlan.reminders.forEach { TrackerReminderManager.stop(context, it) }
                    check(context.getSharedPreferences(TrackerReminderManager.PREFS, Context.MODE_PRIVATE).edit().clear().commit()) {
                        "Couldn't reset tracker reminder settings"
                    }
                    // Turns notification details off as part of the reset.
                    NotificationPreferences.setShowDetails(context, false)
                }
                // Removes every key of the tracker DataStore, profile included.
                context.trackerDataStore.edit(ClearAllPreferencesAction())
            }
        }
    }

    // Used only by appendThreadOutcomeLocked. A null input and any decoding exception both yield
    // an empty list, so callers never see a parse error.
    private inline fun <reified T> decode(raw: String?): List<T> {
        if (raw == null) return emptyList()
        return runCatching { json.decodeFromString<List<T>>(raw) }.getOrElse { emptyList() }
    }

    // Shared by the profile flow, the reminder snapshot and the profile edit. Missing or
    // unreadable JSON yields a default AxessProfileData.
    internal fun decodeProfile(raw: String?): AxessProfileData {
        if (raw == null) return AxessProfileData()
        return runCatching { json.decodeFromString<AxessProfileData>(raw) }.getOrElse { AxessProfileData() }
    }

    // Every tracker list helper below follows this pattern: an edit inside
    // TrackerReminderManager.change that delegates to a read-modify-write function.
    private suspend fun updateCycleLogs(transform: (List<CycleDayLog>) -> List<CycleDayLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs -> updateCycleLogsPreferences(transform, prefs) }
        }
    }

    private suspend fun updateDepoInjections(transform: (List<DepoInjection>) -> List<DepoInjection>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs -> updateDepoInjectionsPreferences(transform, prefs) }
        }
    }

    private suspend fun updateCocLogs(transform: (List<CocPillLog>) -> List<CocPillLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { UpdateCocLogsEdit(this, transform)(it) }
        }
    }

    private suspend fun updatePopLogs(transform: (List<PopPillLog>) -> List<PopPillLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs -> updatePopLogsPreferences(transform, prefs) }
        }
    }

    private suspend fun updatePrepLogs(transform: (List<PrepDoseLog>) -> List<PrepDoseLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs -> updatePrepLogsPreferences(transform, prefs) }
        }
    }

    // Not wrapped in TrackerReminderManager.change. The diary methods that call it hold
    // diaryWrites instead.
    private suspend fun updateSexDiaryEntries(transform: (List<SexDiaryEntry>) -> List<SexDiaryEntry>) {
        context.trackerDataStore.edit { prefs -> updateSexDiaryEntriesPreferences(transform, prefs) }
    }

    companion object {
        /**
         * Lives in the companion object, so the lock is shared by every TrackerStore instance
         * rather than per store.
         */
        private val diaryWrites = Mutex()
    }
}

/**
 * Cold flow: each collect subscribes to the DataStore data flow again and maps every Preferences
 * snapshot through a fresh collector.
 */
internal class CycleLogsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<CycleDayLog>> {
    override suspend fun collect(collector: FlowCollector<List<CycleDayLog>>) =
        source.collect(CycleLogsCollector(collector, store))
}

internal class CycleLogsCollector(
    private val downstream: FlowCollector<List<CycleDayLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    /**
     * Runs once per DataStore snapshot, including snapshots where only other keys changed.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.CYCLE_LOGS]
            ?.let { raw ->
                runCatching {
                    store.json.decodeFromString(ListSerializer(CycleDayLog.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(CycleLogsDescendingComparator())
        downstream.emit(list)
    }
}

/**
 * Same pattern as CycleLogsFlow, for the injection list.
 */
internal class DepoInjectionsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<DepoInjection>> {
    override suspend fun collect(collector: FlowCollector<List<DepoInjection>>) =
        source.collect(DepoInjectionsCollector(collector, store))
}

internal class DepoInjectionsCollector(
    private val downstream: FlowCollector<List<DepoInjection>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    /**
     * Decodes the injection key on every snapshot and falls back to an empty list.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.DEPO_INJECTIONS]
            ?.let { raw ->
                runCatching {
                    store.json.decodeFromString(ListSerializer(DepoInjection.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(DepoInjectionsDescendingComparator())
        downstream.emit(list)
    }
}

/**
 * Same pattern as CycleLogsFlow, for the COC list.
 */
internal class CocLogsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<CocPillLog>> {
    override suspend fun collect(collector: FlowCollector<List<CocPillLog>>) =
        source.collect(CocLogsCollector(collector, store))
}

internal class CocLogsCollector(
    private val downstream: FlowCollector<List<CocPillLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    /**
     * Decodes the COC key on every snapshot and falls back to an empty list.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.COC_LOGS]
            ?.let { raw ->
                runCatching {
                    store.json.decodeFromString(ListSerializer(CocPillLog.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(CocLogsDescendingComparator())
        downstream.emit(list)
    }
}

/**
 * Same pattern as CycleLogsFlow, for the POP list.
 */
internal class PopLogsFlow(
    private val source: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<PopPillLog>> {
    override suspend fun collect(collector: FlowCollector<List<PopPillLog>>) =
        source.collect(PopLogsCollector(collector, store))
}

internal class PopLogsCollector(
    private val downstream: FlowCollector<List<PopPillLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    /**
     * Decodes the POP key on every snapshot and falls back to an empty list.
     */
    override suspend fun emit(value: Preferences) {
        // Missing or undecodable data becomes an empty list.
        val list = value[TrackerStore.Keys.POP_LOGS]
            ?.let { raw ->
                runCatching {
                    store.json.decodeFromString(ListSerializer(PopPillLog.serializer()), raw)
                }.getOrDefault(emptyList())
            }
            .orEmpty()
            .sortedWith(PopLogsDescendingComparator())
        downstream.emit(list)
    }
}

/** Flow of the PrEP dose logs read from preferences. */
class PrepLogsFlow(
    private val flow: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<List<PrepDoseLog>> {
    /**
     * Each collection subscribes afresh to the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<List<PrepDoseLog>>) {
        return flow.collect(PrepLogsCollector(collector, store))
    }
}

/** Maps stored preferences to the PrEP dose logs, sorted descending; unreadable data yields an empty list. */
class PrepLogsCollector(
    private val collector: FlowCollector<List<PrepDoseLog>>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.PREP_LOGS]
        val decoded =
            if (raw == null) {
                null
            } else {
                runCatching {
                    val serializer = ListSerializer(PrepDoseLog.serializer())
                    store.json.decodeFromString(serializer, raw)
                }.getOrDefault(emptyList())
            }
        // A missing key and a decoding failure both end up as an empty list here.
        val logs = decoded ?: emptyList()
        // The list is re-sorted on every emission, latest day first.
        collector.emit(logs.sortedWith(PrepLogsDescendingComparator()))
    }
}

/** Flow of the sex diary entries read from preferences. */
class SexDiaryEntriesFlow(
    private val flow: Flow<Preferences>,
) : Flow<List<SexDiaryEntry>> {
    /**
     * Each collection subscribes afresh to the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<List<SexDiaryEntry>>) {
        return flow.collect(SexDiaryEntriesCollector(collector))
    }
}

/** Maps stored preferences to the sex diary entries in reverse chronological order. */
class SexDiaryEntriesCollector(
    private val collector: FlowCollector<List<SexDiaryEntry>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value may be null. SexDiaryRecords.decode receives it as is and decides the
        // fallback.
        val decoded = SexDiaryRecords.decode(value[TrackerStore.Keys.SEX_DIARY])
        // The reverse of SexDiaryEntry.chronologicalOrder puts the latest entry first.
        collector.emit(decoded.sortedWith(SexDiaryEntry.chronologicalOrder.reversed()))
    }
}

/** Flow of the contraception logs read from preferences. */
class DiaryContraceptionLogsFlow(
    private val flow: Flow<Preferences>,
    private val store: TrackerStore,
) : Flow<DiaryContraceptionLogs> {
    /**
     * Each collection subscribes afresh to the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<DiaryContraceptionLogs>) {
        return flow.collect(DiaryContraceptionLogsCollector(collector, store))
    }
}

/** Maps stored preferences to the contraception logs; missing or unreadable lists become empty. */
class DiaryContraceptionLogsCollector(
    private val collector: FlowCollector<DiaryContraceptionLogs>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    /**
     * The four keys are decoded independently, so one unreadable list becomes empty without
     * blanking the others. The lists are emitted in stored order, unsorted.
     */
    override suspend fun emit(value: Preferences) {
        val coc =
            value[TrackerStore.Keys.COC_LOGS]?.let { raw ->
                runCatching {
                    val serializer = ListSerializer(CocPillLog.serializer())
                    store.json.decodeFromString(serializer, raw)
                }.getOrDefault(emptyList())
            }.orEmpty()
        val pop =
            value[TrackerStore.Keys.POP_LOGS]?.let { raw ->
                runCatching {
                    val serializer = ListSerializer(PopPillLog.serializer())
                    store.json.decodeFromString(serializer, raw)
                }.getOrDefault(emptyList())
            }.orEmpty()
        val chc =
            value[TrackerStore.Keys.CHC_LOGS]?.let { raw ->
                runCatching {
                    val serializer = ListSerializer(CHCLog.serializer())
                    store.json.decodeFromString(serializer, raw)
                }.getOrDefault(emptyList())
            }.orEmpty()
        val depo =
            value[TrackerStore.Keys.DEPO_INJECTIONS]?.let { raw ->
                runCatching {
                    val serializer = ListSerializer(DepoInjection.serializer())
                    store.json.decodeFromString(serializer, raw)
                }.getOrDefault(emptyList())
            }.orEmpty()
        collector.emit(DiaryContraceptionLogs(coc, pop, chc, depo))
    }
}

/**
 * Combines every key the reminder planner reads into one snapshot per DataStore change.
 */
class TrackerReminderFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<TrackerReminderSnapshot> {
    override suspend fun collect(collector: FlowCollector<TrackerReminderSnapshot>) {
        upstream.collect(TrackerReminderCollector(collector, store))
    }
}

class TrackerReminderCollector(
    private val collector: FlowCollector<TrackerReminderSnapshot>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    /**
     * Each list is decoded with its own fallback to empty, and none of them is sorted.
     */
    override suspend fun emit(value: Preferences) {
        val cocLogs = value[TrackerStore.Keys.COC_LOGS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(CocPillLog.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        val popLogs = value[TrackerStore.Keys.POP_LOGS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(PopPillLog.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        val chcLogs = value[TrackerStore.Keys.CHC_LOGS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(CHCLog.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        val depoInjections = value[TrackerStore.Keys.DEPO_INJECTIONS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(DepoInjection.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        val prepLogs = value[TrackerStore.Keys.PREP_LOGS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(PrepDoseLog.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        val threadChecks = value[TrackerStore.Keys.THREAD_CHECKS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(ThreadCheckLog.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        val cycleLogs = value[TrackerStore.Keys.CYCLE_LOGS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(CycleDayLog.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        // Cycle logs are reduced to the epoch days of logs with cycleEnd set: logs for day 100
        // (ended) and day 101 (not ended) give [100]. The profile is decoded three times from the
        // same string. A null methods list stays null instead of becoming an empty set.
        collector.emit(TrackerReminderSnapshot(
            DiaryContraceptionLogs(
                cocLogs,
                popLogs,
                chcLogs,
                depoInjections
            ),
            prepLogs,
            threadChecks,
            cycleLogs.filter { it.cycleEnd }.map { it.epochDay },
            TrackerReminderPlan.changeBy(store.decodeProfile(value[TrackerStore.Keys.AXESS_PROFILE])),
            TrackerReminderPlan.patchRing(store.decodeProfile(value[TrackerStore.Keys.AXESS_PROFILE])),
            store.decodeProfile(value[TrackerStore.Keys.AXESS_PROFILE]).methods?.toSet()
        ))
    }
}

/**
 * Reads and desc-sorts the thread-check history.
 */
class ThreadChecksFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<List<ThreadCheckLog>> {
    /**
     * Each collection subscribes afresh to the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<List<ThreadCheckLog>>) {
        upstream.collect(ThreadChecksFlowCollector(collector, store))
    }
}

class ThreadChecksFlowCollector(
    private val collector: FlowCollector<List<ThreadCheckLog>>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.THREAD_CHECKS]
        val decoded = raw?.let {
            runCatching {
                store.json.decodeFromString(
                    ListSerializer(ThreadCheckLog.serializer()),
                    it
                )
            }.getOrElse { emptyList() }
        } ?: emptyList()
        // ThreadCheckLogComparator decides the emitted order. Stored order follows
        // recordThreadOutcome, which moves the updated day to the end.
        val sorted = decoded.sortedWith(ThreadCheckLogComparator())
        collector.emit(sorted)
    }
}

/**
 * Reads the CHC log list, decoding to [List<CHCLog>] and sorting by day descending.
 */
class ChcLogsFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<List<CHCLog>> {
    /**
     * Each collection subscribes afresh to the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<List<CHCLog>>) {
        upstream.collect(ChcLogsFlowCollector(collector, store))
    }
}

class ChcLogsFlowCollector(
    private val collector: FlowCollector<List<CHCLog>>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.CHC_LOGS]
        val decoded = raw?.let {
            runCatching {
                store.json.decodeFromString(ListSerializer(CHCLog.serializer()), it)
            }.getOrElse { emptyList<CHCLog>() }
        } ?: emptyList()
        // The sort is stable, so two logs on the same day but for different methods keep their
        // stored order.
        collector.emit(decoded.sortedByDescending { it.epochDay })
    }
}

/**
 * Maps the stored preferences to the decoded [AxessProfileData].
 */
class ProfileFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<AxessProfileData> {
    /**
     * Each collection subscribes afresh to the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<AxessProfileData>) {
        upstream.collect(ProfileFlowCollector(collector, store))
    }
}

class ProfileFlowCollector(
    private val collector: FlowCollector<AxessProfileData>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.AXESS_PROFILE]
        // decodeProfile supplies the default profile for a missing or unreadable key, so this flow
        // never fails on bad data.
        val profile = store.decodeProfile(raw)
        collector.emit(profile)
    }
}

/**
 * Callable edit step passed into DataStore.edit by updateAxessProfile, so the decode, transform
 * and encode share one transaction.
 */
internal class UpdateAxessProfileEdit(
    private val store: TrackerStore,
    private val transform: (AxessProfileData) -> AxessProfileData
) {
    /**
     * The transform's result replaces the stored profile in full.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[TrackerStore.Keys.AXESS_PROFILE] = store.json.encodeToString(
            AxessProfileData.serializer(),
            transform(store.decodeProfile(preferences[TrackerStore.Keys.AXESS_PROFILE]))
        )
    }
}

/**
 * Edit step for updateChcLogs. An unreadable stored list is handed to the transform as empty and
 * is then overwritten by its result.
 */
internal class UpdateChcLogsEdit(
    private val store: TrackerStore,
    private val transform: (List<CHCLog>) -> List<CHCLog>
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        val current = preferences[TrackerStore.Keys.CHC_LOGS]?.let {
            runCatching {
                store.json.decodeFromString(ListSerializer(CHCLog.serializer()), it)
            }.getOrDefault(emptyList())
        }.orEmpty()
        preferences[TrackerStore.Keys.CHC_LOGS] = store.json.encodeToString(
            ListSerializer(CHCLog.serializer()),
            transform(current)
        )
    }
}

/**
 * Edit step for updateCocLogs, with the same empty-list fallback as the CHC edit.
 */
internal class UpdateCocLogsEdit(
    private val store: TrackerStore,
    private val transform: (List<CocPillLog>) -> List<CocPillLog>
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        val current = preferences[TrackerStore.Keys.COC_LOGS]?.let {
            runCatching {
                store.json.decodeFromString(ListSerializer(CocPillLog.serializer()), it)
            }.getOrDefault(emptyList())
        }.orEmpty()
        preferences[TrackerStore.Keys.COC_LOGS] = store.json.encodeToString(
            ListSerializer(CocPillLog.serializer()),
            transform(current)
        )
    }
}

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updateCycleLogsPreferences(
    transform: (List<CycleDayLog>) -> List<CycleDayLog>,
    prefs: MutablePreferences,
) {
    // The element type is inferred from the transform, so the cycle list is written with the same
    // json configuration it was read with. Example: deleting a day from an unreadable value writes
    // "[]".
    prefs[TrackerStore.Keys.CYCLE_LOGS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.CYCLE_LOGS]?.let { runCatching { json.decodeFromString<List<CycleDayLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updateDepoInjectionsPreferences(
    transform: (List<DepoInjection>) -> List<DepoInjection>,
    prefs: MutablePreferences,
) {
    // Same read-modify-write as the cycle key, for the injection list.
    prefs[TrackerStore.Keys.DEPO_INJECTIONS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.DEPO_INJECTIONS]?.let { runCatching { json.decodeFromString<List<DepoInjection>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updatePopLogsPreferences(
    transform: (List<PopPillLog>) -> List<PopPillLog>,
    prefs: MutablePreferences,
) {
    // Same read-modify-write as the cycle key, for the POP list.
    prefs[TrackerStore.Keys.POP_LOGS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.POP_LOGS]?.let { runCatching { json.decodeFromString<List<PopPillLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updatePrepLogsPreferences(
    transform: (List<PrepDoseLog>) -> List<PrepDoseLog>,
    prefs: MutablePreferences,
) {
    // Runs inside the edit started by updatePrepLogs, so an exception from the PrEP transform
    // leaves this key unwritten.
    prefs[TrackerStore.Keys.PREP_LOGS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.PREP_LOGS]?.let { runCatching { json.decodeFromString<List<PrepDoseLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}

// Missing or unreadable stored data is treated as an empty list.
internal suspend fun TrackerStore.updateThreadChecksPreferences(
    transform: (List<ThreadCheckLog>) -> List<ThreadCheckLog>,
    prefs: MutablePreferences,
) {
    // Same read-modify-write as the cycle key, for the thread-check list.
    prefs[TrackerStore.Keys.THREAD_CHECKS] = json.encodeToString(
        transform(prefs[TrackerStore.Keys.THREAD_CHECKS]?.let { runCatching { json.decodeFromString<List<ThreadCheckLog>>(it) }.getOrDefault(emptyList()) } ?: emptyList()),
    )
}

internal suspend fun TrackerStore.updateSexDiaryEntriesPreferences(
    transform: (List<SexDiaryEntry>) -> List<SexDiaryEntry>,
    prefs: MutablePreferences,
) {
    // SexDiaryRecords owns both directions of the diary format, so this function never touches
    // json directly.
    prefs[TrackerStore.Keys.SEX_DIARY] = SexDiaryRecords.encode(transform(SexDiaryRecords.decode(prefs[TrackerStore.Keys.SEX_DIARY])))
}

// Removes every stored preference inside a DataStore edit.

internal class ClearAllPreferencesAction : suspend (MutablePreferences) -> Unit {
    /**
     * Used as the final step of clearAll, after every reminder reset has succeeded.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.clear()
    }
}
