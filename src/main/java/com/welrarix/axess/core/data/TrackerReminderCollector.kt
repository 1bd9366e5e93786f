package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.core.notifications.TrackerReminderSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

class TrackerReminderCollector(
    private val collector: FlowCollector<TrackerReminderSnapshot>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key or undecodable JSON yields an empty list, so one bad entry never blocks
        // the whole snapshot.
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
        // Only days flagged cycleEnd reach the snapshot, as epoch days.
        val cycleLogs = value[TrackerStore.Keys.CYCLE_LOGS]?.let { raw ->
            runCatching {
                store.json.decodeFromString(ListSerializer(CycleDayLog.serializer()), raw)
            }.getOrDefault(emptyList())
        }.orEmpty()
        // All three profile-derived fields read the same stored profile value, so they stay
        // consistent within one snapshot.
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
