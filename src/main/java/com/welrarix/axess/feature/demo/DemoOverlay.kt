/*
 * Draws the demo tour's interface over the app, driven entirely by the state flows of the one demo
 * coordinator held by the application. DemoOverlay reads whether the tour is running and which
 * prompt is raised, and draws the matching prompt surface, the caption bar while the tour runs,
 * and a settings sheet that only this composable opens. CaptionBar reads the chapter, step,
 * caption edge and pause state from the coordinator and sends each button press back to it.
 * DemoSettings writes the step duration and the sample-data flag onto the coordinator as soon as
 * they change. The three composables share no state among themselves; everything goes through the
 * coordinator.
 */
package com.welrarix.axess.feature.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.R
import com.welrarix.axess.core.demo.DemoCaptionEdge
import com.welrarix.axess.core.demo.DemoCoordinator
import com.welrarix.axess.designsystem.AxessBottomSheet
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessRoundIconButton
import com.welrarix.axess.designsystem.AxessSwitch
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.feature.chatbot.ChatbotScreen
import com.welrarix.axess.feature.home.SymptomCheckerScreen
import com.welrarix.axess.feature.profile.FeedbackDialog
import com.welrarix.axess.feature.profile.FeedbackMode
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk

/**
 * The demo tour over the app. Whichever prompt the application's [DemoCoordinator] raises: the
 * chatbot or the symptom checker (showing the demo's answers) on a full-screen surface, the
 * feedback dialog (sent with [region] and [ageGroup]), the chapter picker. While the tour runs, a
 * caption bar at the step's [DemoCaptionEdge] shows the step text and the controls. The steps'
 * navigation reaches the app through [DemoCoordinator.navIntents], which RootScreen follows.
 */
@Composable
fun DemoOverlay(region: String?, ageGroup: String?) {
    val context = LocalContext.current
    // The cast assumes the application class is AxessApplication; any other application class
    // makes it throw a ClassCastException.
    val demo = (context.applicationContext as AxessApplication).demoCoordinator
    // With collectAsStateWithLifecycle, both flows are collected only while the lifecycle is at
    // least started, so a backgrounded screen stops reading them.
    val running by demo.isRunning.collectAsStateWithLifecycle()
    val prompt by demo.prompt.collectAsStateWithLifecycle()
    // The chapter picker closes before its chapter starts, so the wait runs in this scope.
    val scope = rememberCoroutineScope()
    // The flag is held with remember, not rememberSaveable, so the settings sheet closes when the
    // activity is recreated.
    var settingsOpen by remember { mutableStateOf(false) }

    // Each prompt's surface sends its dismissal back to the coordinator, which clears the prompt.
    // The None branch draws nothing.
    when (prompt) {
        // The surface's close action and the chatbot's onBack call the same dismiss method, so
        // both ways out leave the coordinator in the same state.
        DemoCoordinator.Prompt.Chatbot -> DemoFullScreenSurface(onClose = demo::dismissChatbot) {
            ChatbotScreen(onBack = demo::dismissChatbot, showBack = false)
        }
        DemoCoordinator.Prompt.SymptomChecker -> DemoFullScreenSurface(onClose = demo::dismissSymptomChecker) {
            // Finding services goes through demo.navigateTo rather than the app's own navigation,
            // so the coordinator stays in charge of where the tour goes.
            SymptomCheckerScreen(onFindServices = { demo.navigateTo(Routes.SERVICES) }, override = demo.symptomState)
        }
        DemoCoordinator.Prompt.Feedback -> FeedbackDialog(FeedbackMode.FEEDBACK, region, ageGroup, onDismiss = demo::dismissFeedback)
        // The picker's lambda gets the chosen chapter and restarts the tour there. It passes the
        // composition's context, not the application context.
        DemoCoordinator.Prompt.ChapterPicker -> DemoChapterPicker(demo.chapters, scope, onDismiss = demo::dismissChapterPicker) {
            demo.start(atChapter = it, context = context)
        }
        DemoCoordinator.Prompt.None -> Unit
    }
    // The bar depends only on running and not on prompt, so it stays visible while a prompt
    // surface is open.
    if (running) CaptionBar(demo, onSettings = { settingsOpen = true })
    // The sheet is shown whenever the local flag is set, whether or not the tour is running.
    if (settingsOpen) DemoSettings(demo, onDismiss = { settingsOpen = false })
}

/**
 * The chapter's title and "Step n of m", the caption, and the controls: pause or resume, next,
 * chapters, settings and close (which ends the tour and removes its sample data).
 */
@Composable
private fun CaptionBar(demo: DemoCoordinator, onSettings: () -> Unit) {
    val caption by demo.caption.collectAsStateWithLifecycle()
    val title by demo.chapterTitle.collectAsStateWithLifecycle()
    val step by demo.stepInChapter.collectAsStateWithLifecycle()
    val steps by demo.stepsInChapter.collectAsStateWithLifecycle()
    val edge by demo.captionEdge.collectAsStateWithLifecycle()
    val paused by demo.isPaused.collectAsStateWithLifecycle()
    // Any edge other than TOP counts as the bottom.
    val top = edge == DemoCaptionEdge.TOP
    // Only the bottom position adds tabBarPadding, which lifts the bar clear of the floating tab
    // bar. The 12dp padding applies in both positions.
    Box(
        modifier = Modifier.fillMaxSize().then(if (top) Modifier else Modifier.tabBarPadding()).padding(12.dp),
        contentAlignment = if (top) Alignment.TopCenter else Alignment.BottomCenter,
    ) {
        AxessPressCard(raised = false, contentPadding = 14.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title's weight takes all leftover width, so the step counter stays at the
                // end of the row.
                Text(title, modifier = Modifier.weight(1f), color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The coordinator's step index starts at zero, so it is shown plus one: index 0 in
                // a chapter of 4 steps is shown as step 1 of 4.
                Text(stringResource(R.string.demo_step_format, step + 1, steps), color = axessMutedInk, fontSize = 14.sp)
            }
            Text(caption, modifier = Modifier.padding(vertical = 8.dp), color = axessInk, fontSize = 16.sp)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Screen readers announce these literal descriptions, as for the close icon.
                AxessRoundIconButton(
                    icon = if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = if (paused) "Resume" else "Pause",
                    onClick = { if (paused) demo.resume() else demo.pause() },
                )
                AxessRoundIconButton(Icons.AutoMirrored.Filled.ArrowForward, stringResource(R.string.action_next), demo::next)
                AxessRoundIconButton(Icons.AutoMirrored.Filled.List, stringResource(R.string.demo_chapters), demo::showChapterPicker)
                AxessRoundIconButton(Icons.Filled.Settings, stringResource(R.string.demo_settings), onSettings)
                // The weighted spacer pushes the close button to the far end, away from the other
                // controls.
                Spacer(Modifier.weight(1f))
                AxessRoundIconButton(Icons.Filled.Close, stringResource(R.string.demo_close), demo::stop)
            }
        }
    }
}

/**
 * The demo's settings on a sheet: the time per step (its next step on) and whether a start seeds
 * sample data, with a note on narration.
 */
@Composable
private fun DemoSettings(demo: DemoCoordinator, onDismiss: () -> Unit) {
    // Both values are read from the coordinator once, when the sheet enters composition. After
    // that the sheet shows its own copies, which it updates on every change.
    var seconds by remember { mutableFloatStateOf(demo.stepDuration.toFloat()) }
    var sample by remember { mutableStateOf(demo.useSampleData) }
    AxessBottomSheet(onDismiss = onDismiss, title = stringResource(R.string.demo_settings)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.demo_speed), modifier = Modifier.weight(1f), color = axessInk, fontSize = 16.sp)
            Text(stringResource(R.string.demo_speed_format, seconds), color = axessInk, fontSize = 16.sp)
        }
        // With the range 2 to 10 and steps = 15, there are 15 stops between the ends, 17 positions
        // in all, half a second apart: 2.0, 2.5 and so on up to 10.0. Each drag writes to the
        // coordinator straight away; there is no confirm step.
        Slider(
            value = seconds,
            onValueChange = {
                seconds = it
                demo.stepDuration = it.toDouble()
            },
            valueRange = 2f..10f,
            steps = 15,
            colors = SliderDefaults.colors(thumbColor = axessGrape, activeTrackColor = axessGrape),
        )
        Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.demo_use_sample), modifier = Modifier.weight(1f), color = axessInk, fontSize = 16.sp)
            // The switch writes to the coordinator on every toggle. Per the KDoc, the flag takes
            // effect when a tour starts.
            AxessSwitch(checked = sample, onCheckedChange = {
                sample = it
                demo.useSampleData = it
            })
        }
        Text(stringResource(R.string.demo_voice_footer), color = axessMutedInk, fontSize = 13.sp)
    }
}
