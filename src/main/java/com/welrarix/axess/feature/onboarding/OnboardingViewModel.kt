/*
 * Turns onboarding screens and profile edits into calls on OnboardingStore, and republishes the
 * store's state as a StateFlow. Profile save and reset each track progress in their own
 * ProfileOperation flow. Each one checks the other's flow, so neither starts while the other is
 * SAVING. Preference setters go through preferenceChange, which takes the same preferenceWrites
 * mutex as reset, so a write and the wipe never run at once. A failed write shows up only as
 * preferenceError. Completion and the mark calls launch directly, outside the mutex and the reset
 * check.
 */
package com.welrarix.axess.feature.onboarding

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.LocaleHelper
import com.welrarix.axess.core.analytics.Analytics
import com.welrarix.axess.core.analytics.AnalyticsEvent
import com.welrarix.axess.core.data.LocalDataWipe
import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.data.TrackerStore
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.ReminderScheduler
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.feature.profile.ProfileDraft
import com.welrarix.axess.feature.profile.ProfileOperation
import com.welrarix.axess.feature.profile.resetLocalProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** View model for onboarding and profile preferences. */
class OnboardingViewModel(
    private val store: OnboardingStore,
    private val trackerStore: TrackerStore,
    private val appContext: Context,
) : ViewModel() {

    /** Null until the store's first value. */
    val state: StateFlow<OnboardingState?> = store.state
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The most recent profile-save outcome. */
    private val _profileOperation = MutableStateFlow(ProfileOperation.IDLE)
    val profileOperation: StateFlow<ProfileOperation> = _profileOperation.asStateFlow()

    /** Reset's lifecycle, tracked apart from Save. */
    private val _resetOperation = MutableStateFlow(ProfileOperation.IDLE)
    val resetOperation: StateFlow<ProfileOperation> = _resetOperation.asStateFlow()

    /** Emits once a reset has finished. */
    private val _resetCompleted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Replay is zero, so an event sent while nothing collects is lost. The one-slot buffer lets
     * tryEmit succeed while a collector is still busy with a previous event.
     */
    val resetCompleted: SharedFlow<Unit> = _resetCompleted.asSharedFlow()

    /** Message for the last failed preference write, or null. */
    private val _preferenceError = MutableStateFlow<String?>(null)
    val preferenceError: StateFlow<String?> = _preferenceError.asStateFlow()

    /** Serializes preference writes and the reset. */
    private val preferenceWrites = Mutex()

    /**
     * Clears an earlier SAVED or FAILED outcome, so a newly opened edit starts from IDLE.
     */
    fun beginProfileEdit() {
        _profileOperation.value = ProfileOperation.IDLE
    }

    /**
     * A second save, or a save while a reset is SAVING, returns at once and never calls onSaved.
     */
    fun saveProfile(draft: ProfileDraft, onSaved: () -> Unit) {
        if (_profileOperation.value == ProfileOperation.SAVING ||
            _resetOperation.value == ProfileOperation.SAVING) return
        _profileOperation.value = ProfileOperation.SAVING
        viewModelScope.launch {
            try {
                draft.save(store)
                Analytics.updateDimensions(draft.regionId, draft.ageGroup)
                // A null age group is also not in the set, so clearing the age group cancels the
                // cervical screening reminder too.
                if (draft.ageGroup !in AppConstants.ageGroups25Plus) {
                    ReminderScheduler.cancel(appContext, Reminder.CERVICAL_SCREENING)
                }
                TrackerReminderManager.requestReconcile(appContext)
                _profileOperation.value = ProfileOperation.SAVED
                // Runs only after every step above succeeded and SAVED is published.
                onSaved()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _profileOperation.value = ProfileOperation.FAILED
            }
        }
    }

    /** Runs a preference write under [preferenceWrites]; skipped while a reset is running. */
    private fun preferenceChange(block: suspend () -> Unit) {
        // While a reset is SAVING the write is dropped silently, and preferenceError is left
        // untouched.
        if (_resetOperation.value == ProfileOperation.SAVING) return
        viewModelScope.launch {
            // Each attempt clears the previous message, so a later success hides an earlier
            // failure.
            _preferenceError.value = null
            try {
                // This is the same lock reset holds, so a write waits until any running reset
                // releases it.
                preferenceWrites.withLock { block() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The exception's own message is discarded, and the UI always gets this fixed
                // text.
                _preferenceError.value = "The preference could not be saved. Please try again."
            }
        }
    }

    // region:Complete

    fun complete(
        regionId: String,
        languageCode: String,
        ageGroup: String?,
        menstrualCycle: String?,
        sexualActivity: String?,
        contraceptionMethod: String?,
    ) {
        // The timestamp is taken when the coroutine runs. The analytics dimensions and the
        // completion event go out only after store.complete returns.
        viewModelScope.launch {
            store.complete(
                regionId = regionId,
                languageCode = languageCode,
                ageGroup = ageGroup,
                menstrualCycle = menstrualCycle,
                sexualActivity = sexualActivity,
                contraceptionMethod = contraceptionMethod,
                nowMillis = System.currentTimeMillis(),
            )
            Analytics.updateDimensions(regionId, ageGroup)
            Analytics.track(AnalyticsEvent.OnboardingCompleted)
        }
    }

    // endregion

    fun setLanguage(code: String) = preferenceChange { store.setLanguage(LocaleHelper.supportedCode(code)) }

    /**
     * state.value is null before the store's first value or after sharing has stopped. In that
     * case the age group dimension is sent as null.
     */
    fun setRegion(regionId: String?) = preferenceChange {
        store.setRegion(regionId)
        Analytics.updateDimensions(regionId, state.value?.ageGroup)
    }

    /**
     * Uses the same rule as saveProfile: any age group outside ageGroups25Plus, null included,
     * cancels the cervical screening reminder.
     */
    fun setAgeGroup(ageGroup: String?) = preferenceChange {
        store.setAgeGroup(ageGroup)
        Analytics.updateDimensions(state.value?.regionId, ageGroup)
        if (ageGroup !in AppConstants.ageGroups25Plus) {
            ReminderScheduler.cancel(appContext, Reminder.CERVICAL_SCREENING)
        }
    }

    fun setInterests(interests: Set<String>) = preferenceChange { store.setInterests(interests) }

    fun setPrivacyAcknowledged(acknowledged: Boolean) = preferenceChange {
        store.setPrivacyAcknowledged(acknowledged)
    }

    fun setCasualTone(enabled: Boolean) = preferenceChange { store.setCasualTone(enabled) }

    /**
     * Replaces the whole tracked set, while setTrackedContraceptionMethod below toggles a single
     * method.
     */
    fun setTrackedContraceptionMethods(methods: Set<String>) = preferenceChange {
        store.setTrackedContraceptionMethods(methods)
    }

    fun resetTrackedMethodPreferences() = preferenceChange { store.resetTrackedMethodPreferences() }

    fun dismissTrackingUsefulness() = preferenceChange { store.dismissTrackingUsefulness() }

    fun setTrackedContraceptionMethod(method: String, tracked: Boolean) = preferenceChange {
        store.setTrackedContraceptionMethod(method, tracked)
    }

    // region:Reset

    /**
     * Turns reminders off, clears tracker data, cancels reminders and wipes the local
     * profile, reporting the outcome through [resetOperation] and [resetCompleted].
     */
    fun reset() {
        // This is the mirror of the guard in saveProfile: a reset is refused while either
        // operation is SAVING.
        if (_resetOperation.value == ProfileOperation.SAVING ||
            _profileOperation.value == ProfileOperation.SAVING) return
        // Setting SAVING here makes preferenceChange drop new writes for the whole reset.
        _resetOperation.value = ProfileOperation.SAVING
        viewModelScope.launch {
            try {
                // The lambdas run under preferenceWrites, so every launched preference write runs
                // either before or after the wipe. A commit that returns false trips check, and
                // the IllegalStateException lands in the generic catch as FAILED. In
                // fenceReminders the cached gate is switched off even when the commit failed.
                // resetReminders cancels every Reminder except STI_TEST and those in
                // TrackerReminderPlan.reminders. SharedPreferences applies clear before the puts
                // in the same edit, so master_enabled=false survives the clear.
                preferenceWrites.withLock { resetLocalProfile(
                    fenceReminders = {
                        // Commits the durable flag, then updates the cached gate.
                        val committed = appContext
                            .getSharedPreferences(NotificationPreferences.PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("master_enabled", false)
                            .commit()
                        NotificationPreferences.setRemindersEnabled(appContext, false)
                        check(committed) { "Couldn't turn reminders off" }
                    },
                    clearHealthData = { trackerStore.clearAll() },
                    resetReminders = {
                        // The STI test and tracker-plan reminders are not cancelled here.
                        Reminder.entries
                            .filter { it != Reminder.STI_TEST && it !in TrackerReminderPlan.reminders }
                            .forEach { ReminderScheduler.cancel(appContext, it) }
                        // Clears all notification preferences, leaving the master switch off.
                        val cleared = appContext
                            .getSharedPreferences(NotificationPreferences.PREFS, Context.MODE_PRIVATE)
                            .edit().clear()
                            .putBoolean("master_enabled", false)
                            .commit()
                        check(cleared)
                    },
                    finish = {
                        LocalDataWipe.clearOtherLocalData(appContext)
                        store.reset()
                        Analytics.updateDimensions(null, null)
                    },
                ) }
                // SAVED is set before the event, so a collector reacting to resetCompleted already
                // sees the final state. The tryEmit result is ignored.
                _resetOperation.value = ProfileOperation.SAVED
                _resetCompleted.tryEmit(Unit)
            } catch (error: CancellationException) {
                // Unlike saveProfile, cancellation here is recorded as FAILED before rethrowing,
                // so the reset flow does not stay stuck at SAVING.
                _resetOperation.value = ProfileOperation.FAILED
                throw error
            } catch (error: Exception) {
                _resetOperation.value = ProfileOperation.FAILED
            }
        }
    }

    // endregion

    fun markFeedbackPromptHandled() {
        // This is fire-and-forget: it skips the mutex and the reset check, and it reports no
        // failure.
        viewModelScope.launch { store.markFeedbackPromptHandled() }
    }

    /**
     * Like the call above, it runs outside preferenceWrites and ignores any running reset.
     */
    fun markAppTourSeen() {
        viewModelScope.launch { store.markAppTourSeen() }
    }
}
