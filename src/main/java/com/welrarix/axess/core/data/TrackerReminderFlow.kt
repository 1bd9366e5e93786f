package com.welrarix.axess.core.data

import androidx.datastore.preferences.core.Preferences
import com.welrarix.axess.core.notifications.TrackerReminderSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect starts a fresh collection of the preferences and maps every emission to
 * one snapshot.
 */
class TrackerReminderFlow(
    private val upstream: Flow<Preferences>,
    private val store: TrackerStore
) : Flow<TrackerReminderSnapshot> {
    override suspend fun collect(collector: FlowCollector<TrackerReminderSnapshot>) {
        upstream.collect(TrackerReminderCollector(collector, store))
    }
}
