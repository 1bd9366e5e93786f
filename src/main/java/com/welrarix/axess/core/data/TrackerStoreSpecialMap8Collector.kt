package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

/** Maps stored preferences to the contraception logs; missing or unreadable lists become empty. */
class TrackerStoreSpecialMap8Collector(
    private val collector: FlowCollector<DiaryContraceptionLogs>,
    private val store: TrackerStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each list decodes on its own: a missing key or failed decode empties only that list, so
        // one bad entry never hides the others.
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
        // The lists keep their stored order, since nothing here sorts them. One value is emitted
        // per preferences snapshot received.
        collector.emit(DiaryContraceptionLogs(coc, pop, chc, depo))
    }
}
