package com.welrarix.agentfrontend.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.Job

/** DisposableEffectResult that cancels the silence-countdown timer job when the effect is disposed. */
internal class SilenceTimerDisposable(
    private val silenceTimerRef: Array<Job?>,
    private val countdownState: MutableFloatState,
) : DisposableEffectResult {
    override fun dispose() {
        // Keeps a pending countdown job from outliving the effect that started it.
        cancelSilenceTimer(silenceTimerRef, countdownState)
    }
}
