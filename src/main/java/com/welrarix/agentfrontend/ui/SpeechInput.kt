package com.welrarix.agentfrontend.ui

import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The composer's speech pipeline. Its state lives in the composer and is handed in by reference:
// sessionRef counts recording sessions (a callback whose activeSessionRef differs is stale),
// dictationRef counts dictations (a silence countdown started for an older one does not send).

/** Drops the pending silence countdown, if any. */
internal fun cancelSilenceTimer(silenceTimerRef: Array<Job?>, countdownState: MutableFloatState) {
    silenceTimerRef[0]?.cancel()
    silenceTimerRef[0] = null
    countdownState.floatValue = 0f
}

/** (Re)launches the recogniser for the current session, with partial results on. */
internal fun startListeningInternal(
    speechRecognizer: SpeechRecognizer,
    sessionRef: IntArray,
    activeSessionRef: IntArray,
    policy: SpeechInputPolicy,
) {
    activeSessionRef[0] = sessionRef[0]
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, policy.preferOffline)
    policy.language?.let { intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) }
    speechRecognizer.startListening(intent)
}

/** Ends recording: stale-marks the session, stops the recogniser and resets every indicator. */
internal fun stopRecordingFully(
    sessionRef: IntArray,
    dictationRef: IntArray,
    speechRecognizer: SpeechRecognizer,
    isRecordingState: MutableState<Boolean>,
    isTranscribingState: MutableState<Boolean>,
    audioLevelState: MutableFloatState,
    monitorModeRef: BooleanArray,
    bargeInFiredRef: BooleanArray,
    silenceTimerRef: Array<Job?>,
    countdownState: MutableFloatState,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
) {
    sessionRef[0]++
    dictationRef[0]++
    cancelSilenceTimer(silenceTimerRef, countdownState)
    isRecordingState.value = false
    isTranscribingState.value = false
    audioLevelState.floatValue = 0f
    monitorModeRef[0] = false
    bargeInFiredRef[0] = false
    // Posted, so that a stop decided inside a recogniser callback doesn't cancel it mid-callback.
    coroutineScope.launch { runCatching { speechRecognizer.cancel() } }
    focusManager.clearFocus()
    keyboardController?.hide()
}

/**
 * Starts the silence countdown again ([countdownState] runs from 1 to 0). When it expires with
 * recording still on and no newer dictation, the dictated input is sent, then recording stops,
 * or with a hands-free policy goes on in monitor mode (listening for barge-in).
 */
internal fun restartSilenceTimer(
    silenceTimerRef: Array<Job?>,
    countdownState: MutableFloatState,
    dictationRef: IntArray,
    coroutineScope: CoroutineScope,
    isRecordingState: MutableState<Boolean>,
    inputTextState: MutableState<String>,
    attachedFiles: SnapshotStateList<FileAttachment>,
    sessionRef: IntArray,
    speechRecognizer: SpeechRecognizer,
    onSend: (String, List<FileAttachment>) -> Unit,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    lastSendWasMic: MutableState<Boolean>,
    activeSessionRef: IntArray,
    policy: SpeechInputPolicy,
    isTranscribingState: MutableState<Boolean>,
    audioLevelState: MutableFloatState,
    monitorModeRef: BooleanArray,
    bargeInFiredRef: BooleanArray,
) {
    cancelSilenceTimer(silenceTimerRef, countdownState)
    val dictation = dictationRef[0]
    silenceTimerRef[0] = coroutineScope.launch {
        val total = policy.silenceTimeoutMillis.coerceAtLeast(1)
        var left = total
        while (left > 0) {
            countdownState.floatValue = left.toFloat() / total
            val step = minOf(100L, left)
            delay(step)
            left -= step
        }
        countdownState.floatValue = 0f
        silenceTimerRef[0] = null
        if (dictation != dictationRef[0] || !isRecordingState.value) return@launch
        val text = inputTextState.value.trim()
        if (text.isEmpty()) return@launch
        onSend(text, attachedFiles.toList())
        inputTextState.value = ""
        attachedFiles.clear()
        lastSendWasMic.value = true
        if (policy.handsFree) {
            dictationRef[0]++
            monitorModeRef[0] = true
            bargeInFiredRef[0] = false
            speechRecognizer.cancel()
            startListeningInternal(speechRecognizer, sessionRef, activeSessionRef, policy)
        } else {
            stopRecordingFully(
                sessionRef, dictationRef, speechRecognizer,
                isRecordingState, isTranscribingState, audioLevelState, monitorModeRef, bargeInFiredRef,
                silenceTimerRef, countdownState, focusManager, keyboardController, coroutineScope,
            )
        }
    }
}

/** How many of [text]'s words are not among [recentSpoken]'s (case and punctuation ignored). */
internal fun novelWordCount(text: String, recentSpoken: String): Int {
    fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() }
    val spoken = words(recentSpoken).toSet()
    return words(text).count { it !in spoken }
}

/** The user spoke over the agent: stop reading aloud, once. */
internal fun triggerBargeIn(bargeInFiredRef: BooleanArray, voiceController: VoiceController) {
    bargeInFiredRef[0] = true
    voiceController.stop()
}
