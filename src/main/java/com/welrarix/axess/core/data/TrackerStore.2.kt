package com.welrarix.axess.core.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.DiaryReminderPolicy
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.core.notifications.TrackerReminderSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Local tracker persistence. */
class TrackerStore(private val context: Context) {
    /**
     * These strings are the stored key names. Renaming one leaves earlier data under the old key,
     * where nothing reads it.
     */
    private object Keys {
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

    /**
     * ignoreUnknownKeys lets JSON written with fields this model no longer has still decode,
     * instead of falling back to an empty list or default profile.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val cycleLogs: Flow<List<CycleDayLog>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.CYCLE_LOGS]) }
    val depoInjections: Flow<List<DepoInjection>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.DEPO_INJECTIONS]) }
    val cocLogs: Flow<List<CocPillLog>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.COC_LOGS]) }
    val popLogs: Flow<List<PopPillLog>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.POP_LOGS]) }
    val prepLogs: Flow<List<PrepDoseLog>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.PREP_LOGS]) }
    val sexDiaryEntries: Flow<List<SexDiaryEntry>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.SEX_DIARY]) }
    /**
     * Reads all three lists from one preferences snapshot, so they are consistent with each other.
     */
    val diaryContraceptionLogs: Flow<DiaryContraceptionLogs> = context.trackerDataStore.data.map { prefs ->
        DiaryContraceptionLogs(
            cocLogs = decode(prefs[Keys.COC_LOGS]),
            popLogs = decode(prefs[Keys.POP_LOGS]),
            chcLogs = decode(prefs[Keys.CHC_LOGS]),
        )
    }
    /**
     * One snapshot for all reminder inputs. Separate flows could be combined at different moments.
     */
    val reminderSnapshot: Flow<TrackerReminderSnapshot> = context.trackerDataStore.data.map { prefs ->
        TrackerReminderSnapshot(
            depoInjections = decode(prefs[Keys.DEPO_INJECTIONS]),
            cocLogs = decode(prefs[Keys.COC_LOGS]),
            popLogs = decode(prefs[Keys.POP_LOGS]),
            prepLogs = decode(prefs[Keys.PREP_LOGS]),
            threadChecks = decode(prefs[Keys.THREAD_CHECKS]),
            chcLogs = decode(prefs[Keys.CHC_LOGS]),
        )
    }
    val threadChecks: Flow<List<ThreadCheckLog>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.THREAD_CHECKS]) }
    val chcLogs: Flow<List<CHCLog>> =
        context.trackerDataStore.data.map { prefs -> decode(prefs[Keys.CHC_LOGS]) }
    val axessProfile: Flow<AxessProfileData> = context.trackerDataStore.data.map { prefs ->
        decodeProfile(prefs[Keys.AXESS_PROFILE])
    }

    suspend fun updateAxessProfile(transform: (AxessProfileData) -> AxessProfileData) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decodeProfile(prefs[Keys.AXESS_PROFILE])
                prefs[Keys.AXESS_PROFILE] = json.encodeToString(transform(current))
            }
        }
    }

    /**
     * One log per epochDay. Saving replaces that day's log and moves it to the end of the list.
     */
    suspend fun saveCycleLog(log: CycleDayLog) = updateCycleLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    suspend fun deleteCycleLog(epochDay: Long) = updateCycleLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    suspend fun saveDepoInjection(injection: DepoInjection) = updateDepoInjections { list ->
        list.filterNot { it.epochDay == injection.epochDay } + injection
    }

    suspend fun deleteDepoInjection(epochDay: Long) = updateDepoInjections { list ->
        list.filterNot { it.epochDay == epochDay }
    }

    suspend fun saveCocLog(log: CocPillLog) = updateCocLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    suspend fun deleteCocLog(epochDay: Long) = updateCocLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    suspend fun savePopLog(log: PopPillLog) = updatePopLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    suspend fun deletePopLog(epochDay: Long) = updatePopLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    suspend fun savePrepLog(log: PrepDoseLog, correctingEncounter: Boolean = false) {
        // Reminders resume before the write. A log that then fails validation still leaves PREP
        // reminders resumed.
        if (log.remindersEnabled == true) {
            TrackerReminderManager.resume(context, listOf(Reminder.PREP))
        }
        updatePrepLogs { logs ->
            val now = System.currentTimeMillis()
            val upserted = PrepPolicy.upsert(logs, log.copy(updatedAt = now), correctingEncounter)
            // Throwing inside edit aborts the DataStore transaction, so an invalid log is never
            // persisted. updatedAt and the validation use the same now.
            require(PrepPolicy.validationError(upserted.first { it.epochDay == log.epochDay }, now) == null) {
                "Invalid PrEP log"
            }
            upserted
        }
    }
    suspend fun deletePrepLog(epochDay: Long) = updatePrepLogs { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    suspend fun saveSexDiaryEntry(
        entry: SexDiaryEntry,
        scheduleReminder: Boolean = false,
        onPersisted: () -> Unit = {},
    ) = diaryWrites.withLock {
        // Read before the edit, so onSaved receives the revision from before this save.
        val knownRevision = DiaryReminderManager.state(context).revision
        var saved = emptyList<SexDiaryEntry>()
        updateSexDiaryEntries { entries ->
            // The new id is never below one past the highest stored id.
            val id = maxOf(entry.id, (entries.maxOfOrNull { it.id } ?: 0L) + 1L)
            // The new entry is appended last, so saved.last() below is always it.
            entries + entry.copy(id = id, partnerName = entry.partnerName.trim()).also { saved = entries + it }
        }
        // Runs after the write commits and before reminder scheduling, still under diaryWrites.
        onPersisted()
        if (scheduleReminder) DiaryReminderManager.onSaved(context, saved, knownRevision, saved.last().id)
    }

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
        // If no stored entry has this id, map returns the list unchanged and no reminder is
        // scheduled.
        if (scheduleReminder && saved.any { it.id == entry.id }) {
            DiaryReminderManager.onSaved(context, saved, knownRevision, entry.id)
        }
    }
    suspend fun deleteSexDiaryEntry(id: Long) = diaryWrites.withLock {
        // The reminder is cleared before the entry is removed.
        DiaryReminderManager.onDelete(context, id)
        updateSexDiaryEntries { list -> list.filterNot { it.id == id } }
    }

    suspend fun saveThreadCheck(log: ThreadCheckLog) = updateThreadChecks { logs ->
        logs.filterNot { it.epochDay == log.epochDay } + log
    }

    suspend fun deleteThreadCheck(epochDay: Long) = updateThreadChecks { logs ->
        logs.filterNot { it.epochDay == epochDay }
    }

    private suspend fun updateThreadChecks(transform: (List<ThreadCheckLog>) -> List<ThreadCheckLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decode<ThreadCheckLog>(prefs[Keys.THREAD_CHECKS])
                prefs[Keys.THREAD_CHECKS] = json.encodeToString(transform(current))
            }
        }
    }

    suspend fun recordThreadOutcome(device: ThreadDevice, outcome: ThreadCheckOutcome, day: Long) {
        TrackerReminderManager.change(context) {
            appendThreadOutcomeLocked(device, outcome, day)
        }
    }

    /** Adds the outcome to the day's thread check; called inside [TrackerReminderManager.change]. */
    internal suspend fun appendThreadOutcomeLocked(device: ThreadDevice, outcome: ThreadCheckOutcome, day: Long) {
        context.trackerDataStore.edit { prefs ->
            val current = decode<ThreadCheckLog>(prefs[Keys.THREAD_CHECKS])
            // An existing log for the day gets the outcome appended. Otherwise a new log is
            // created. Either way, the day's log ends up last in the list.
            val target = current.firstOrNull { it.epochDay == day }
                ?.append(device, outcome)
                ?: ThreadCheckLog(day, device, outcome)
            prefs[Keys.THREAD_CHECKS] = json.encodeToString(current.filterNot { it.epochDay == day } + target)
        }
    }

    /**
     * CHC logs are keyed by day and method, so different methods can share a day.
     */
    suspend fun saveChcLog(log: CHCLog) = updateChcLogs { logs ->
        logs.filterNot { it.epochDay == log.epochDay && it.method == log.method } + log
    }

    suspend fun deleteChcLog(method: CHCMethod, epochDay: Long) = updateChcLogs { logs ->
        logs.filterNot { it.epochDay == epochDay && it.method == method }
    }

    private suspend fun updateChcLogs(transform: (List<CHCLog>) -> List<CHCLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decode<CHCLog>(prefs[Keys.CHC_LOGS])
                prefs[Keys.CHC_LOGS] = json.encodeToString(transform(current))
            }
        }
    }

    /**
     * Lock order is diaryWrites, then the DiaryReminderManager monitor, then change, then the
     * TrackerReminderManager monitor.
     */
    suspend fun clearAll() {
        diaryWrites.withLock {
            synchronized(DiaryReminderManager) {
                DiaryReminderManager.stop(context)
                // commit() writes synchronously and returns false on failure. check then throws,
                // and the tracker data below is left uncleared.
                check(context.getSharedPreferences("axess_diary_reminder", Context.MODE_PRIVATE)
                    .edit()
                    .putString("diary_reminder_state", json.encodeToString(DiaryReminderPolicy.stop()))
                    .commit()) { "Couldn't reset diary reminder settings" }
            }
            TrackerReminderManager.change(context) {
                // A failed reset throws before any tracker reminder is stopped.
                check(ThreadReminderSettingsStore.get(context).reset()) { "Couldn't reset thread settings" }
                synchronized(TrackerReminderManager) {
                    // Reminders are stopped before their settings and the data they refer to are
                    // removed.
                    TrackerReminderPlan.reminders.forEach { TrackerReminderManager.stop(context, it) }
                    check(context.getSharedPreferences("axess_tracker_reminders", Context.MODE_PRIVATE).edit().clear().commit()) {
                        "Couldn't reset tracker reminder settings"
                    }
                    NotificationPreferences.setShowDetails(context, false)
                }
                // Tracker data is cleared last, so any earlier failure leaves it intact.
                context.trackerDataStore.edit { it.clear() }
            }
        }
    }

    private inline fun <reified T> decode(raw: String?): List<T> {
        if (raw == null) return emptyList()
        // Any parse failure yields an empty list, not an exception. The next update then applies
        // its transform to that empty list and overwrites the stored string, so only the new entry
        // remains.
        return runCatching { json.decodeFromString<List<T>>(raw) }.getOrElse { emptyList() }
    }

    private fun decodeProfile(raw: String?): AxessProfileData {
        if (raw == null) return AxessProfileData()
        // Like decode, an unreadable profile becomes the default AxessProfileData, and the next
        // updateAxessProfile writes transform(default) over it.
        return runCatching { json.decodeFromString<AxessProfileData>(raw) }.getOrElse { AxessProfileData() }
    }

    private suspend fun updateCycleLogs(transform: (List<CycleDayLog>) -> List<CycleDayLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decode<CycleDayLog>(prefs[Keys.CYCLE_LOGS])
                prefs[Keys.CYCLE_LOGS] = json.encodeToString(transform(current))
            }
        }
    }

    private suspend fun updateDepoInjections(transform: (List<DepoInjection>) -> List<DepoInjection>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decode<DepoInjection>(prefs[Keys.DEPO_INJECTIONS])
                prefs[Keys.DEPO_INJECTIONS] = json.encodeToString(transform(current))
            }
        }
    }

    private suspend fun updateCocLogs(transform: (List<CocPillLog>) -> List<CocPillLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decode<CocPillLog>(prefs[Keys.COC_LOGS])
                prefs[Keys.COC_LOGS] = json.encodeToString(transform(current))
            }
        }
    }

    private suspend fun updatePopLogs(transform: (List<PopPillLog>) -> List<PopPillLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decode<PopPillLog>(prefs[Keys.POP_LOGS])
                prefs[Keys.POP_LOGS] = json.encodeToString(transform(current))
            }
        }
    }

    private suspend fun updatePrepLogs(transform: (List<PrepDoseLog>) -> List<PrepDoseLog>) {
        TrackerReminderManager.change(context) {
            context.trackerDataStore.edit { prefs ->
                val current = decode<PrepDoseLog>(prefs[Keys.PREP_LOGS])
                prefs[Keys.PREP_LOGS] = json.encodeToString(transform(current))
            }
        }
    }

    /**
     * Unlike the other updaters, this one does not run inside TrackerReminderManager.change. The
     * public diary methods serialize it through diaryWrites.
     */
    private suspend fun updateSexDiaryEntries(transform: (List<SexDiaryEntry>) -> List<SexDiaryEntry>) {
        context.trackerDataStore.edit { prefs ->
            val current = decode<SexDiaryEntry>(prefs[Keys.SEX_DIARY])
            prefs[Keys.SEX_DIARY] = json.encodeToString(transform(current))
        }
    }

    companion object {
        /**
         * Held in the companion so every TrackerStore instance shares one lock for diary writes
         * and clearAll.
         */
        private val diaryWrites = Mutex()
    }
}
