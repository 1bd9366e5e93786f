/*
 * Drives the chatbot through MainActivity under Robolectric in a fixed 411x891 dp window. Each
 * test first opens the chat from its Home tile and waits for the greeting. It then sends a
 * question by starter chip, typed text or dictation, and polls the screen text until the streamed
 * reply is complete, which it detects by the Stop control disappearing. One test makes StubServer
 * fail on the agent-runtime path to reach the error and Retry path, and restores the server in a
 * finally block so later tests see it working.
 */
package com.welrarix.axess.feature.chatbot

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import com.welrarix.axess.MainActivity
import com.welrarix.axess.R
import com.welrarix.axess.testing.ComposeHarness
import com.welrarix.axess.testing.app
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import com.welrarix.axess.testing.tap
import com.welrarix.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * The chatbot from MainActivity against the stand-in agent runtime: what differs from the chat
 * library's own tests is the app's screen (greeting, starter chips, its config) and the app's
 * server, manifest and permission request.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class ChatbotScreenTest {
    /**
     * ComposeHarness supplies the node lookup, click, typing and waiting helpers that every test
     * here goes through.
     */
    @get:Rule val ui = ComposeHarness()

    /** Opens the chatbot from its Home tile. */
    private fun openChat(): MainActivity = ui.launchApp().also {
        ui.click(str(R.string.home_chat))
        // Waiting for the greeting ensures the chat screen has opened before any test acts on it.
        ui.node(str(R.string.chat_hello))
    }

    @Test
    fun aStarterChipSendsItsQuestionAndTheReplyStreamsIn() {
        openChat()
        val starters = listOf(R.string.chat_starter_private, R.string.chat_starter_pill, R.string.chat_starter_condom, R.string.chat_starter_test, R.string.chat_starter_prep)
        starters.forEach { ui.node(str(it)) }
        ui.click(str(R.string.chat_starter_pill))
        // Stop appears only while a reply is streaming, so finding it confirms the question was
        // sent.
        ui.node("Stop")
        var partial = false
        ui.waitUntil("the whole reply") {
            val text = ui.screenText()
            val done = text.any { "about sexual health support." in it }
            // This records whether text starting with You asked appeared before the closing
            // phrase, which shows the reply arrived in pieces rather than all at once.
            if (!done && text.any { it.startsWith("You asked") }) partial = true
            // The reply counts as finished only when its last phrase is on screen and the Stop
            // control has gone.
            done && "Stop" !in text
        }
        assertTrue("a partial reply showed while it streamed", partial)
        // The bold question is rendered, not shown as markdown; the greeting makes way.
        ui.node("You asked: I missed a pill")
        assertFalse(ui.shows(str(R.string.chat_hello)))
    }

    @Test
    fun theFieldSitsAboveTheTabBarOwnMessagesAreInkAndTheTranscriptFollowsEachReply() {
        openChat()
        // The clickable Home tab gives the top edge of the tab bar, and both the field and Send
        // must end at or above it.
        val tabTop = ui.nodes().first { ui.textOf(it) == str(R.string.tab_home) && SemanticsActions.OnClick in it.config }.boundsInWindow.top
        listOf(ui.waitFor("the field") { ui.nodes().firstOrNull { SemanticsActions.SetText in it.config } }, ui.clickable("Send"))
            .forEach { assertTrue(it.boundsInWindow.bottom <= tabTop) }
        // The transcript is the node that exposes a vertical scroll range; it is looked up again
        // on each call because the range grows with every reply.
        val transcript = { ui.nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) } }
        listOf("What is PrEP?", "Condom sizes in a table").forEach { question ->
            ui.type(question)
            ui.tap("Send")
            ui.waitUntil("the reply to $question, scrolled to its end") {
                // A value equal to maxValue means the transcript has scrolled to its end after
                // this reply.
                ui.shows("You asked: $question") && "Stop" !in ui.screenText() && transcript().let { it.value() == it.maxValue() }
            }
        }
        // A positive maximum shows the two replies overflowed the transcript, so the
        // scrolled-to-end check above tested real scrolling.
        assertTrue(transcript().maxValue() > 0f)
        val own = ui.nodes().first { ui.textOf(it) == "What is PrEP?" }
        // GetTextLayoutResult fills the list with the laid-out text of the user's own message,
        // whose style colour must not be white.
        val layout = mutableListOf<TextLayoutResult>().also { own.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it) }
        assertNotEquals(Color.White, layout.single().layoutInput.style.color)
    }

    @Test
    fun withTheServerDownATypedQuestionFailsAndRetryBringsTheReplyWithItsTable() {
        openChat()
        // The failure is set before typing, so the first send of this question meets a failing
        // runtime.
        StubServer.fail("/api/agent-runtime/")
        try {
            ui.type("Condom sizes in a table")
            ui.tap("Send")
            ui.node("Couldn't reach axess AI")
        } finally {
            StubServer.recover()
        }
        ui.tap("Retry")
        ui.node("You asked: Condom sizes in a table")
        ui.node("Letters")
        assertFalse(ui.shows("Couldn't reach"))
        // Exactly one copy of the question is on screen, so Retry resends it without adding a
        // second user message.
        assertEquals(1, ui.screenText().count { it == "Condom sizes in a table" })
    }

    @Test
    fun dictationAsksForTheMicrophoneThenSendsTheWordsAfterASilence() {
        val activity = openChat()
        ui.tap("Dictate")
        // Tapping Dictate must request the RECORD_AUDIO permission and nothing else.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting the permission in the shadow does not reach the activity, so its result
        // callback is called by hand with the same request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ui.node("Stop dictation")
        // This delivers one recognition result to the most recently created recognizer, as if the
        // user had spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("when should I test")) },
        )
        // Idling lets the recognised words reach the field and the send that follows the silence.
        ui.idle()
        assertTrue(ui.nodes().any { ui.textOf(it) == "when should I test" })
        ui.node("You asked: when should I test")
    }
}
