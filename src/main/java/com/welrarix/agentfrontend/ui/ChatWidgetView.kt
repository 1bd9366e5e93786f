package com.welrarix.agentfrontend.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welrarix.agentfrontend.configuration.ChatAppearance
import com.welrarix.agentfrontend.configuration.ChatWidgetConfig
import com.welrarix.agentfrontend.models.BlockAction
import com.welrarix.agentfrontend.models.FileAttachment
import com.welrarix.agentfrontend.models.MessageRole
import com.welrarix.agentfrontend.models.MessageType
import com.welrarix.agentfrontend.resolveAgainst
import com.welrarix.agentfrontend.viewmodels.ChatViewModel
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The chat widget: the transcript (with the greeting while it is empty, the sub-agent pill and a
 * jump to the latest message), the composer (text, dictation, send / stop) and the agent picker.
 * Colours the config leaves at Color.Unspecified are resolved against the current MaterialTheme.
 * A failed send shows its error in the transcript and a Retry control on the message.
 */
@Composable
fun ChatWidgetView(
    viewModel: ChatViewModel,
    config: ChatWidgetConfig,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val resolved = remember(config, colorScheme) { config.copy(appearance = config.appearance.resolveAgainst(colorScheme)) }
    val appearance = resolved.appearance
    LaunchedEffect(viewModel) { viewModel.loadSystems() }
    DisposableEffect(viewModel) { onDispose { viewModel.voice.stop() } }
    var showPicker by remember { mutableStateOf(false) }
    val shell = if (appearance.shellTintA.isSpecified && appearance.shellTintB.isSpecified) {
        Brush.verticalGradient(listOf(appearance.shellTintA, appearance.shellTintB))
    } else SolidColor(appearance.background)

    Column(modifier.background(shell)) {
        Transcript(viewModel, resolved, Modifier.weight(1f).fillMaxWidth())
        if (appearance.subAgentActivityStyle == ChatAppearance.SubAgentActivityStyle.PILL) {
            SubAgentActivityPillView(viewModel.subAgentActivity, appearance, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }
        val selected = viewModel.systems.firstOrNull { it.slug == viewModel.selectedSystemSlug }
        if (appearance.modelPillLabel != null || viewModel.systems.size > 1 || (selected?.versions?.size ?: 0) > 1) {
            TextButton(onClick = { showPicker = true }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(appearance.modelPillLabel ?: listOfNotNull(selected?.name ?: selected?.slug, viewModel.selectedVersion).joinToString(" · "))
            }
        }
        ChatComposer(viewModel, resolved)
        if (resolved.disclaimerText.isNotBlank()) {
            Text(
                resolved.disclaimerText,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                color = appearance.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
    if (showPicker) {
        SystemPickerView(
            systems = viewModel.systems,
            selectedSystemSlug = viewModel.selectedSystemSlug,
            selectedVersion = viewModel.selectedVersion,
            isLoading = viewModel.isLoadingSystems,
            onSelectSystem = viewModel::selectSystem,
            onSelectVersion = viewModel::selectVersion,
            onDismiss = { showPicker = false },
        )
    }
}

/** The messages in a scrolling column that follows new content while the user is at the bottom. */
@Composable
private fun Transcript(viewModel: ChatViewModel, config: ChatWidgetConfig, modifier: Modifier) {
    val appearance = config.appearance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val previousMax = remember { mutableIntStateOf(0) }
    val hasLanded = remember { mutableStateOf(false) }
    LaunchedEffect(scrollState) {
        // maxValue is Int.MAX_VALUE until the first layout: handed on as 0, which the collector skips.
        snapshotFlow { scrollState.maxValue.takeIf { it != Int.MAX_VALUE } ?: 0 }.collect(ScrollToLatestCollector(scrollState, previousMax, hasLanded))
    }
    val onAction: (BlockAction) -> Unit = { action ->
        if (action.type == "open_url") {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
    Box(modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scrollState).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(appearance.messageBlockSpacing + 4.dp),
        ) {
            val messages = viewModel.messages
            if (messages.isEmpty() && config.greetingConfig.enabled) {
                Text(
                    config.greetingConfig.text,
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = appearance.textPrimary,
                    fontFamily = appearance.greetingFontFamily,
                    fontSize = appearance.greetingFontSize,
                    textAlign = TextAlign.Center,
                )
            }
            val retryIndex = if (viewModel.canRetry) messages.indexOfLast { it.role == MessageRole.USER } else -1
            messages.forEachIndexed { index, message ->
                key(message.id) {
                    val speakable = message.role == MessageRole.ASSISTANT && message.type == MessageType.TEXT && !message.isStreaming
                    MessageView(
                        message = message,
                        config = config,
                        onRetry = if (index == retryIndex) viewModel::retry else null,
                        onPlay = if (speakable) ({ viewModel.voice.toggle(message.id, message.content) }) else null,
                        isPlaying = viewModel.voice.speakingId == message.id,
                        onAction = onAction,
                        showPresence = message.role == MessageRole.ASSISTANT && index == messages.lastIndex,
                        presenceActive = message.isStreaming,
                    )
                }
            }
        }
        if (scrollState.canScrollForward) {
            SmallFloatingActionButton(
                onClick = { scope.launch { scrollToBottom(scrollState) } },
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
            ) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Scroll to latest")
            }
        }
    }
}

/**
 * The input row: a text field, the microphone (dictation that sends after a silence) and
 * send, or stop while a reply streams. Replies to a dictated message are read aloud.
 */
@Composable
private fun ChatComposer(viewModel: ChatViewModel, config: ChatWidgetConfig) {
    val appearance = config.appearance
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val inputTextState = remember { mutableStateOf("") }
    val attachedFiles = remember { mutableStateListOf<FileAttachment>() }
    val isRecordingState = remember { mutableStateOf(false) }
    val isTranscribingState = remember { mutableStateOf(false) }
    val autoSendState = remember { mutableStateOf(true) }
    val lastSendWasMic = remember { mutableStateOf(false) }
    val audioLevelState = remember { mutableFloatStateOf(0f) }
    val countdownState = remember { mutableFloatStateOf(0f) }
    val sessionRef = remember { IntArray(1) }
    val activeSessionRef = remember { IntArray(1) }
    val consecutiveErrorsRef = remember { IntArray(1) }
    val dictationRef = remember { IntArray(1) }
    val monitorModeRef = remember { BooleanArray(1) }
    val bargeInFiredRef = remember { BooleanArray(1) }
    val silenceTimerRef = remember { arrayOfNulls<Job>(1) }
    val recentSpokenRef = remember { arrayOf("") }
    val rmsFloorRef = remember { floatArrayOf(Float.MAX_VALUE) }
    val effectiveSpeechInputPolicy = remember(config.speechInputPolicy) {
        config.speechInputPolicy.run { if (language == null) copy(language = Locale.getDefault().toLanguageTag()) else this }
    }
    val onSend: (String, List<FileAttachment>) -> Unit = { text, files -> viewModel.sendMessage(text, files) }
    val speechRecognizer = remember { SpeechRecognizer.createSpeechRecognizer(context) }

    DisposableEffect(speechRecognizer) {
        speechRecognizer.setRecognitionListener(
            SpeechRecognitionListener(
                isTranscribingState, activeSessionRef, sessionRef, consecutiveErrorsRef, monitorModeRef,
                inputTextState, autoSendState, isRecordingState, silenceTimerRef, countdownState, dictationRef,
                scope, attachedFiles, speechRecognizer, onSend, focusManager, keyboardController, lastSendWasMic,
                effectiveSpeechInputPolicy, audioLevelState, bargeInFiredRef, recentSpokenRef, viewModel.voice, rmsFloorRef,
            ),
        )
        SpeechRecognizerDisposable(speechRecognizer, silenceTimerRef, countdownState)
    }
    // Typing by hand during a dictation turns auto-send off, which drops its pending countdown.
    DisposableEffect(autoSendState.value) { SilenceTimerDisposable(silenceTimerRef, countdownState) }

    // A reply to a dictated message is read aloud; while it is, the recogniser only listens for
    // barge-in (monitor mode), and dictation resumes when reading ends.
    LaunchedEffect(viewModel.isStreaming) {
        if (viewModel.isStreaming || !lastSendWasMic.value) return@LaunchedEffect
        lastSendWasMic.value = false
        val reply = viewModel.messages.lastOrNull()?.takeIf { it.role == MessageRole.ASSISTANT && it.type == MessageType.TEXT }
        if (reply != null) viewModel.voice.speak(reply.id, reply.content) else monitorModeRef[0] = false
    }
    LaunchedEffect(viewModel.voice.speakingId) {
        if (viewModel.voice.speakingId != null) {
            recentSpokenRef[0] = viewModel.voice.recentSpoken
        } else if (monitorModeRef[0] && !viewModel.isStreaming) {
            monitorModeRef[0] = false
            bargeInFiredRef[0] = false
        }
    }

    val startRecording = {
        viewModel.voice.stop()
        sessionRef[0]++
        dictationRef[0]++
        consecutiveErrorsRef[0] = 0
        monitorModeRef[0] = false
        bargeInFiredRef[0] = false
        rmsFloorRef[0] = Float.MAX_VALUE
        autoSendState.value = true
        isRecordingState.value = true
        startListeningInternal(speechRecognizer, sessionRef, activeSessionRef, effectiveSpeechInputPolicy)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    val stopRecording = {
        stopRecordingFully(
            sessionRef, dictationRef, speechRecognizer,
            isRecordingState, isTranscribingState, audioLevelState, monitorModeRef, bargeInFiredRef,
            silenceTimerRef, countdownState, focusManager, keyboardController, scope,
        )
    }

    val text = inputTextState.value
    val accent = appearance.accent
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = {
                    inputTextState.value = it
                    if (isRecordingState.value) autoSendState.value = false
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text(config.inputHintText) },
                shape = RoundedCornerShape(appearance.composerCornerRadius),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = appearance.inputBorder.takeOrElse { accent },
                    unfocusedBorderColor = appearance.inputBorder.takeOrElse { appearance.divider },
                    focusedTextColor = appearance.textPrimary,
                    unfocusedTextColor = appearance.textPrimary,
                    focusedContainerColor = appearance.surface,
                    unfocusedContainerColor = appearance.surface,
                ),
                maxLines = 5,
            )
            IconButton(
                onClick = {
                    when {
                        isRecordingState.value -> stopRecording()
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED -> startRecording()
                        else -> permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (countdownState.floatValue > 0f) {
                        CircularProgressIndicator(progress = { countdownState.floatValue }, color = accent)
                    }
                    Icon(
                        Icons.Default.Mic,
                        contentDescription = if (isRecordingState.value) "Stop dictation" else "Dictate",
                        tint = if (isRecordingState.value) accent.copy(alpha = 0.5f + audioLevelState.floatValue / 2) else appearance.textSecondary,
                    )
                }
            }
            if (viewModel.isStreaming) {
                IconButton(onClick = viewModel::stop) {
                    Icon(Icons.Default.Stop, contentDescription = "Stop", tint = accent)
                }
            } else {
                IconButton(
                    onClick = {
                        if (isRecordingState.value) stopRecording()
                        onSend(text, attachedFiles.toList())
                        inputTextState.value = ""
                        attachedFiles.clear()
                        lastSendWasMic.value = false
                    },
                    enabled = text.isNotBlank(),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = if (text.isNotBlank()) accent else appearance.textSecondary)
                }
            }
        }
        if (config.showCharacterCount && text.isNotEmpty()) {
            Text(
                "${text.length}",
                modifier = Modifier.align(Alignment.End).padding(end = 96.dp),
                color = appearance.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
