package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.ThreadReminderConsent
import com.welrarix.axess.core.data.ThreadReminderSettingsStore
import com.welrarix.axess.core.data.ThreadReminderTiming
import com.welrarix.axess.core.notifications.TrackerReminderManager

import java.time.LocalDate

import kotlinx.coroutines.flow.first

/** Adds the coil to the tracked methods and turns on a calendar thread-check reminder from today to a month out. */
internal class AxessTrackingViewModelRemindThreadsInAMonth2(private val method: AxessMethod, private val model: AxessTrackingViewModel, private val onSaved: () -> Unit) {
    suspend operator fun invoke() {
        require(method.isCoil)
        // Saved profile methods win; otherwise fall back to the legacy onboarding choices and latest thread check.
        val methods = model.store.axessProfile.first().methods?.mapNotNull { AxessMethod.fromId(it) }
            ?: AxessMethod.fromLegacy(
                model.onboarding.state.first().trackedContraceptionMethods,
                model.store.threadChecks.first().maxByOrNull { it.epochDay }?.device,
            )
        // Methods are saved before the reminder, so they stay saved even if the reminder step
        // fails.
        model.saveMethods(methods + method)
        val store = ThreadReminderSettingsStore.get(model.context)
        val today = LocalDate.now()
        val device = model.coilDevice(model.tracking.value ?: AxessTracking(), method)
        // Throws if the save fails, so no reminder is reconciled and onSaved is skipped. The
        // window runs from today to one month on; plusMonths clamps, so Jan 31 ends Feb 28 or 29.
        check(store.save(store.settings.value.copy(ThreadReminderConsent.YES, device, ThreadReminderTiming.CALENDAR, today.toEpochDay(), today.plusMonths(1).toEpochDay(), 1)))
        // Reached only after the settings were stored.
        TrackerReminderManager.reconcile(model.context)
        onSaved()
    }
}
