package com.welrarix.agentfrontend.ui

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.welrarix.agentfrontend.models.FileAttachment
import com.welrarix.agentfrontend.voice.SpeechInputPolicy
import com.welrarix.agentfrontend.voice.VoiceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * [RecognitionListener] that drives speech-to-text.
 *
 * - [onRmsChanged] updates the audio-level state for the mic-button
 *   VU meter. The level above the running ambient floor is remapped so
 *   the ring stays subtle near the floor, rises through the first third
 *   for small increases and uses the upper two-thirds for speech,
 *   clamped at 1.
 * - [onPartialResults] runs the novel-word barge-in heuristic while
 *   monitoring (triggers [triggerBargeIn]) or restarts the
 *   silence-countdown timer when dictating.
 * - [onResults] appends the transcript to the input in dictation mode
 *   (restarting the silence timer when the text changed) and relaunches
 *   the recognizer while recording is still on.
 * - [onError] relaunches the recognizer for transient errors and stops
 *   recording for permanent errors or after three consecutive failures.
 *
 * Every mutable pipeline value flows in via [IntArray] /
 * [BooleanArray] / [Array] / [androidx.compose.runtime.MutableState]
 * / [androidx.compose.runtime.MutableFloatState] references.
 */
internal class SpeechRecognitionListener(
    private val isTranscribingState: MutableState<Boolean>,
    private val activeSessionRef: IntArray,
    private val sessionRef: IntArray,
    private val consecutiveErrorsRef: IntArray,
    private val monitorModeRef: BooleanArray,
    private val inputTextState: MutableState<String>,
    private val autoSendState: MutableState<Boolean>,
    private val isRecordingState: MutableState<Boolean>,
    private val silenceTimerRef: Array<Job?>,
    private val countdownState: MutableFloatState,
    private val dictationRef: IntArray,
    private val coroutineScope: CoroutineScope,
    private val attachedFiles: SnapshotStateList<FileAttachment>,
    private val speechRecognizer: SpeechRecognizer,
    private val onSend: (String, List<FileAttachment>) -> Unit,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val lastSendWasMic: MutableState<Boolean>,
    private val effectiveSpeechInputPolicy: SpeechInputPolicy,
    private val audioLevelState: MutableFloatState,
    private val bargeInFiredRef: BooleanArray,
    private val recentSpokenRef: Array<String>,
    /** [VoiceController] the barge-in trigger uses to interrupt the
     *  agent's speech. */
    private val voiceController: VoiceController,
    /** Running minimum of the RMS dB values seen, used as the ambient
     *  floor for the VU-meter mapping. */
    private val rmsFloorRef: FloatArray,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    /**
     * Marks the recognizer as transcribing once speech ends; onResults and onError always clear
     * the flag again.
     */
    override fun onEndOfSpeech() {
        isTranscribingState.value = true
    }
    override fun onRmsChanged(rmsdB: Float) {
        // Update the ambient floor — running minimum of the emitted dB
        // values, so transient loud samples don't ratchet it up.
        if (rmsdB < rmsFloorRef[0]) rmsFloorRef[0] = rmsdB
        // Worked example: with excess 2.5 the level is 0.17, at 4 it is 1/3, at 6.5 it is 2/3, and
        // from 9 up it is 1.
        val excess = rmsdB - rmsFloorRef[0]
        // Compress the range just above the floor into a small portion
        // of the visual range so the ring stays minimal at ambient noise;
        // speech-level rises pass through the upper two-thirds.
        audioLevelState.floatValue = when {
            excess <= 1f -> 0f
            // Both bands give 1/3 at excess 4, so the ring moves smoothly from ambient creep into
            // speech.
            excess <= 4f -> (excess - 1f) * 0.33333334f / 3f      // ambient creep
            else -> ((excess - 4f) * 0.6666666f / 5f + 0.33333334f).coerceAtMost(1f)  // speech
        }
    }
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onError(error: Int) {
        // Recognition is over — clear the "transcribing…" indicator before
        // either restarting listening or giving up.
        isTranscribingState.value = false
        // Callbacks from a superseded session, or after recording was turned off, must not
        // relaunch the recognizer or touch the error count.
        if (activeSessionRef[0] != sessionRef[0] || !isRecordingState.value) return
        val permanent = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ||
            error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
            error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
        // A "nothing heard" / timeout outcome is normal between utterances,
        // so it doesn't count towards the consecutive-error limit.
        val benign = error == SpeechRecognizer.ERROR_NO_MATCH ||
            error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        // Benign errors neither add to nor reset the counter; only a result in the current session
        // sets it back to zero.
        if (!benign) consecutiveErrorsRef[0]++

        if (permanent || consecutiveErrorsRef[0] >= 3) {
            // Platform says this error won't fix itself by re-launching
            // (or recurring failures suggest something else is wrong) —
            // stop everything.
            Log.w("AgentInput", "Speech recognition stopped after error $error " +
                "(${consecutiveErrorsRef[0]} consecutive, permanent=$permanent)")
            // The return below keeps the recognizer from being relaunched once recording has been
            // stopped.
            stopRecordingFully(
                sessionRef, dictationRef, speechRecognizer,
                isRecordingState, isTranscribingState, audioLevelState, monitorModeRef, bargeInFiredRef,
                silenceTimerRef, countdownState, focusManager, keyboardController, coroutineScope,
            )
            return
        }

        // Restart for transient errors
        startListeningInternal(speechRecognizer, sessionRef, activeSessionRef, effectiveSpeechInputPolicy)
    }
    override fun onResults(results: Bundle?) {
        isTranscribingState.value = false
        // A stale result leaves the error count alone, so it cannot hide failures in the live
        // session.
        if (activeSessionRef[0] != sessionRef[0]) return // stale callback from a cancelled session
        consecutiveErrorsRef[0] = 0 // Reset on successful result
        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

        // Dictation mode: append transcription and keep listening
        if (!monitorModeRef[0] && !matches.isNullOrEmpty()) {
            val current = inputTextState.value
            // If the input is blank, the transcript replaces it rather than being added after a
            // leading space.
            val updated = if (current.isBlank()) {
                matches[0]
            } else {
                "$current ${matches[0]}"
            }
            // This is only true when the input was blank and the transcript equals it, because any
            // non-blank input gains an extra space.
            val unchanged = updated == current
            inputTextState.value = updated

            // Restart the countdown if the text just changed
            if (autoSendState.value && !unchanged && updated.isNotBlank()) {
                restartSilenceTimer(
                    silenceTimerRef, countdownState, dictationRef, coroutineScope,
                    isRecordingState, inputTextState,
                    attachedFiles,
                    sessionRef, speechRecognizer, onSend, focusManager, keyboardController,
                    lastSendWasMic, activeSessionRef, effectiveSpeechInputPolicy,
                    isTranscribingState, audioLevelState, monitorModeRef, bargeInFiredRef,
                )
            }
        }

        // Keep listening
        if (isRecordingState.value) {
            // Relaunches in monitor mode too, and also when the result held no matches.
            startListeningInternal(speechRecognizer, sessionRef, activeSessionRef, effectiveSpeechInputPolicy)
        }
    }
    override fun onPartialResults(partialResults: Bundle?) {
        if (activeSessionRef[0] != sessionRef[0]) return // stale callback from a cancelled session
        val text = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull() ?: ""
        // Empty partials are ignored, so they never restart the silence countdown.
        if (text.isEmpty()) return

        // Monitoring mode: enough words not in the recently spoken text
        // trigger a barge-in.
        if (monitorModeRef[0]) {
            // At least two words missing from recentSpokenRef[0] are needed, so one stray word
            // does not interrupt. The flag makes it fire only once until it is cleared.
            if (!bargeInFiredRef[0] && novelWordCount(text, recentSpokenRef[0]) >= 2) {
                triggerBargeIn(bargeInFiredRef, voiceController)
            }
            // Monitor mode returns here, so the dictation silence timer is never restarted while
            // monitoring.
            return
        }

        // Dictation mode: restart the silence countdown as words flow
        if (autoSendState.value) {
            // This runs on every non-empty partial, so the countdown keeps restarting while words
            // arrive.
            restartSilenceTimer(
                silenceTimerRef, countdownState, dictationRef, coroutineScope,
                isRecordingState, inputTextState,
                attachedFiles,
                sessionRef, speechRecognizer, onSend, focusManager, keyboardController,
                lastSendWasMic, activeSessionRef, effectiveSpeechInputPolicy,
                isTranscribingState, audioLevelState, monitorModeRef, bargeInFiredRef,
            )
        }
    }
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
