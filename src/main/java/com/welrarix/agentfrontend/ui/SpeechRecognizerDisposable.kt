package com.welrarix.agentfrontend.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.Job

/** DisposableEffectResult that cancels the silence timer and destroys the
 *  SpeechRecognizer instance when the effect is disposed. */
internal class SpeechRecognizerDisposable(
    private val recognizer: SpeechRecognizer,
    private val silenceTimerRef: Array<Job?>,
    private val countdownState: MutableFloatState,
) : DisposableEffectResult {
    override fun dispose() {
        cancelSilenceTimer(silenceTimerRef, countdownState)
        // Any exception from destroy is swallowed so disposal finishes. The timer was already
        // cancelled first.
        runCatching { recognizer.destroy() }
    }
}
