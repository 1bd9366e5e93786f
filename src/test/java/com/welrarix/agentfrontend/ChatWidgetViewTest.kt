/*
 * Renders AgentFrontend.ChatWidget in a Robolectric ComponentActivity and works it through
 * ComposeHarness by visible text. The tests cover typing and sending, an unreachable server
 * followed by Retry, and dictation through the shadow speech recognizer. Each test that needs a
 * server starts one from agentServer and stops it in finally, and chatConfig points the widget at
 * that port.
 */
package com.welrarix.agentfrontend

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.test.core.app.ApplicationProvider
import com.welrarix.axess.testing.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatWidgetViewTest {
    @get:Rule val ui = ComposeHarness()

    /**
     * setup() brings the activity to resumed before the widget is set as its content.
     */
    private fun open(port: Int): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { MaterialTheme { AgentFrontend.ChatWidget(this, chatConfig(port), Modifier.fillMaxSize()) } }
        }

    @Test
    fun typedMessageGetsTheStreamedReplyWithItsTable() {
        val server = agentServer()
        try {
            open(server.address.port)
            // The greeting shows before anything is sent.
            ui.node("How can I help you today?")
            ui.type("PrEP in a table")
            ui.click("Send")
            ui.node("You asked: PrEP in a table")
            ui.node("4 words")
            // "Letters" is a table header, so the table block was rendered as well.
            ui.node("Letters")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun withTheServerDownTheErrorShowsAndRetryResends() {
        // A server is started only to take a free port and then stopped, so nothing listens there
        // when the first send fails.
        val port = agentServer().run { address.port.also { stop(0) } }
        open(port)
        ui.type("Hello there")
        ui.click("Send")
        // The error names the agentName given in chatConfig.
        ui.node("Couldn't reach axess AI")
        // A server is started again on the same port before Retry.
        val server = agentServer(port)
        try {
            ui.click("Retry")
            ui.node("You asked: Hello there")
            assertTrue(!ui.shows("Couldn't reach"))
            // Exactly one line holds the typed text outside the reply, so Retry resent the message
            // without adding a second user message.
            assertEquals(1, ui.screenText().count { it.contains("Hello there") && !it.contains("You asked") })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun dictatedWordsFillTheInputAndSendAfterSilence() {
        val server = agentServer()
        try {
            // RECORD_AUDIO is granted before the widget opens, since dictation needs it.
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            open(server.address.port)
            ui.click("Dictate")
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            // Results are delivered under RESULTS_RECOGNITION, the key a real recognizer uses.
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("how does the ring work")) })
            ui.idle()
            // The recognized words fill the input field.
            assertTrue(ui.nodes().any { ui.textOf(it) == "how does the ring work" })
            ui.node("You asked: how does the ring work")
            // After the send, the Dictate control shows again.
            assertTrue(ui.shows("Dictate"))
        } finally {
            server.stop(0)
        }
    }
}
