package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProfileFlowCollector(
    private val collector: FlowCollector<AxessProfileData>,
    private val store: TrackerStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[TrackerStore.Keys.AXESS_PROFILE]
        // raw is null when the key was never written and is passed on unchanged.
        val profile = store.decodeProfile(raw)
        collector.emit(profile)
    }
}
