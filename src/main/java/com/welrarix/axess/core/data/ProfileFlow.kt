package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the stored preferences to the decoded [AxessProfileData].
 */
class ProfileFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<AxessProfileData> {
    override suspend fun collect(collector: FlowCollector<AxessProfileData>) {
        // Every preferences snapshot produces exactly one profile emission; nothing is filtered or
        // deduplicated.
        upstream.collect(ProfileFlowCollector(collector, store))
    }
}
