package com.welrarix.axess.feature.track

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shared async-save behavior for Track screens.
 *
 * Guards double-submits and exposes the latest save result to [TrackerSaveMessage].
 */
class TrackerSaveFeedback {
    private val mutableResult = MutableStateFlow(TrackerSaveResult.IDLE)
    /**
     * One buffer slot lets tryEmit pass a day without suspending; with no collector the day is
     * dropped.
     */
    private val mutableSavedDays = MutableSharedFlow<Long>(
        extraBufferCapacity = 1,
    )
    /**
     * Bumped on each form edit; a save finishing under an older revision is not reported as saved.
     */
    private var formRevision = 0L
    val result: StateFlow<TrackerSaveResult> = mutableResult.asStateFlow()
    /** Emits the calendar day after a save succeeds while the form is unchanged. */
    val savedDays: SharedFlow<Long> = mutableSavedDays.asSharedFlow()

    val isSaving: Boolean
        get() = result.value == TrackerSaveResult.SAVING

    /**
     * No-op while saving, so the running save's outcome is not overwritten.
     */
    fun reject() {
        if (!isSaving) mutableResult.value = TrackerSaveResult.FAILED
    }

    fun clear() {
        if (!isSaving) mutableResult.value = TrackerSaveResult.IDLE
    }

    /**
     * Invalidate an in-flight save when a retained form changes, then clear away any old result.
     */
    fun formChanged() {
        // clear() is ignored during a save, so persist later sets IDLE instead of SAVED.
        formRevision++
        clear()
    }

    /** Launches one save in [scope]; ignored while a save is already running. */
    fun launch(scope: CoroutineScope, onSaved: () -> Unit = {}, calendarDay: Long? = null, write: suspend () -> Unit) {
        // Drops double submits.
        if (isSaving) return
        // Captured before writing, so edits made during the write invalidate this save.
        val revision = formRevision
        mutableResult.value = TrackerSaveResult.SAVING
        scope.launch {
            val saved = persist(revision, write)
            if (saved && formRevision == revision) {
                onSaved()
                calendarDay?.let(::announceSaved)
            }
        }
    }

    /** Emits [calendarDay] on [savedDays]. */
    fun announceSaved(calendarDay: Long) {
        mutableSavedDays.tryEmit(calendarDay)
    }

    /**
     * Uses the current revision and sets SAVING itself, for callers already in a coroutine.
     */
    internal suspend fun persist(write: suspend () -> Unit): Boolean {
        return persist(formRevision, write)
    }

    private suspend fun persist(revision: Long, write: suspend () -> Unit): Boolean {
        mutableResult.value = TrackerSaveResult.SAVING
        return try {
            write()
            // True means the write succeeded, even if the form changed meanwhile.
            mutableResult.value = if (formRevision == revision) TrackerSaveResult.SAVED else TrackerSaveResult.IDLE
            true
        } catch (e: CancellationException) {
            // Cancellation is not a user-visible failure.
            mutableResult.value = TrackerSaveResult.IDLE
            // Rethrown so coroutine cancellation still propagates.
            throw e
        } catch (_: Exception) {
            // Any other exception is reported as FAILED and swallowed.
            mutableResult.value = TrackerSaveResult.FAILED
            false
        }
    }

    companion object {
        const val SAVED_MESSAGE = "Saved on this device."
        const val RECORD_SAVED = "Record saved on this device."
        const val FAILED_MESSAGE = "Couldn't save. Your changes are still here. Check the details and try again."
    }
}

/**
 * Status line for local saves, announced as a polite live region. A validation error message overrides
 * the save result.
 */
@Composable
fun TrackerSaveMessage(feedback: TrackerSaveFeedback, errorMessage: String? = null) {
    val saveResult by feedback.result.collectAsStateWithLifecycle()
    // A validation error overrides every save state, including SAVING.
    val message = errorMessage ?: when (saveResult) {
        TrackerSaveResult.IDLE -> null
        TrackerSaveResult.SAVING -> "Saving…"
        TrackerSaveResult.SAVED -> TrackerSaveFeedback.SAVED_MESSAGE
        TrackerSaveResult.FAILED -> TrackerSaveFeedback.FAILED_MESSAGE
    }
    if (message != null) {
        val color = if (errorMessage != null || saveResult == TrackerSaveResult.FAILED) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurface
        }
        Text(
            message,
            color = color,
            modifier = Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
    }
}
