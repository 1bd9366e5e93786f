package com.welrarix.axess.core.demo

import com.welrarix.axess.core.data.CHCLog
import com.welrarix.axess.core.data.CHCMethod
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.DepoInjection
import com.welrarix.axess.core.data.DepoType
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.core.data.TrackerStore
import java.time.LocalDate
import kotlinx.coroutines.flow.first

/**
 * Seeds sample entries through the existing [TrackerStore] write paths. An in-memory claim list
 * remembers what was seeded so [cleanup] can remove precisely that data (via the store's delete
 * paths) without touching anything entered later.
 */
class SampleDataSeeder(private val store: TrackerStore) {

    /**
     * Claims live only in memory, so cleanup on another instance or after a restart removes
     * nothing seeded earlier.
     */
    private val seededCycle = mutableListOf<CycleDayLog>()
    private val seededDepo = mutableListOf<DepoInjection>()
    private val seededPrep = mutableListOf<PrepDoseLog>()
    private val seededChc = mutableListOf<CHCLog>()

    /** Empty tables only: two cycles of flow logs, one Depo injection, five days of PrEP, a CHC start. */
    suspend fun seedIfEmpty() {
        // Read once so every seeded date shares one base day, even if the clock passes midnight
        // mid-seed.
        val today = LocalDate.now()

        // Each table is checked on its own. A table that already has rows is left alone while the
        // empty ones are still seeded, so a second call adds nothing.
        if (store.cycleLogs.first().isEmpty()) {
            // Two past cycles, starting 56 and 28 days ago, 4 logged days each.
            for (backDays in listOf(-56, -28)) {
                for (day in 0 until 4) {
                    // E.g. backDays -56 gives today-56 through today-53, and -28 gives today-28
                    // through today-25.
                    val date = today.plusDays((backDays + day).toLong())
                    val flow = when (day) {
                        0 -> FlowLevel.MEDIUM
                        1 -> FlowLevel.HEAVY
                        else -> FlowLevel.LIGHT
                    }
                    val log = CycleDayLog(
                        epochDay = date.toEpochDay(),
                        flow = flow,
                        pain = if (day < 2) 5 else 2,
                        symptoms = if (day == 0) listOf("Cramps", "Fatigue") else listOf("Cramps"),
                        cycleStart = day == 0,
                        cycleEnd = day == 3,
                    )
                    store.saveCycleLog(log)
                    seededCycle += log
                }
            }
        }

        if (store.depoInjections.first().isEmpty()) {
            // Dated 6 weeks (42 days) before today.
            val injection = DepoInjection(
                today.plusDays(-6L * 7).toEpochDay(),
                DepoType.DEPO_PROVERA_IM,
                false,
            )
            store.saveDepoInjection(injection)
            seededDepo += injection
        }

        if (store.prepLogs.first().isEmpty()) {
            // Five daily doses, today-4 through today inclusive.
            for (offset in -4..0) {
                val log = PrepDoseLog(
                    today.plusDays(offset.toLong()).toEpochDay(),
                    PrepRegimen.DAILY,
                    true,
                    0,
                )
                store.savePrepLog(log)
                // The store stamps recordedAt, so the claim is the row as saved.
                seededPrep += store.prepLogs.first().first { it.epochDay == log.epochDay }
            }
        }

        if (store.chcLogs.first().isEmpty()) {
            val log = CHCLog(
                epochDay = today.plusDays(-3).toEpochDay(),
                method = CHCMethod.RING,
            )
            store.saveChcLog(log)
            seededChc += log
        }
    }

    /** Removes only the rows [seedIfEmpty] inserted, via the store's normal delete paths. */
    suspend fun cleanup() {
        // A claim whose row was since replaced, e.g. by the user's own entry for that day, is
        // dropped; the rest are deleted by day key (CHC by method and day).
        seededCycle.retainAll(store.cycleLogs.first())
        seededDepo.retainAll(store.depoInjections.first())
        seededPrep.retainAll(store.prepLogs.first())
        seededChc.retainAll(store.chcLogs.first())
        seededCycle.forEach { store.deleteCycleLog(it.epochDay) }
        seededDepo.forEach { store.deleteDepoInjection(it.epochDay) }
        seededPrep.forEach { store.deletePrepLog(it.epochDay) }
        seededChc.forEach { store.deleteChcLog(it.method, it.epochDay) }
        // Clearing comes after every delete, so if one throws, the claims remain for a later call.
        seededCycle.clear()
        seededDepo.clear()
        seededPrep.clear()
        seededChc.clear()
    }
}
