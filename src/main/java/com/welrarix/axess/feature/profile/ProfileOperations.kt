/*
 * Resets the local profile by running the caller's steps in a fixed order, checking for
 * cancellation before the first step and again before the final one.
 */
package com.welrarix.axess.feature.profile

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun resetLocalProfile(
    fenceReminders: suspend () -> Unit,
    clearHealthData: suspend () -> Unit,
    resetReminders: suspend () -> Unit,
    finish: suspend () -> Unit,
) {
    // Throws if already cancelled, so no step runs.
    currentCoroutineContext().ensureActive()
    fenceReminders()
    clearHealthData()
    resetReminders()
    // Stops before finish if cancelled during the reset steps.
    currentCoroutineContext().ensureActive()
    finish()
}
