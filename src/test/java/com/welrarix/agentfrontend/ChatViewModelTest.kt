/*
 * Drives ChatViewModel under Robolectric against an HTTP server on the loopback interface, so each
 * reply travels a real network path from the view model to AgentRuntimeStub and back. agentServer
 * and chatConfig are internal and also used by the widget test. Each test gets its own server on a
 * free port and a model pointed at it, and stop closes the server after the test. waitUntil runs
 * the main looper until the view model reports the reply finished.
 */
package com.welrarix.agentfrontend

import android.app.Application
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.welrarix.agentfrontend.configuration.ChatWidgetConfig
import com.welrarix.agentfrontend.models.MessageRole
import com.welrarix.agentfrontend.models.MessageType
import com.welrarix.agentfrontend.models.TableBlock
import com.welrarix.agentfrontend.viewmodels.ChatViewModel
import com.welrarix.stubs.AgentRuntimeStub
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The agent runtime stand-in on a local port, mounted where the app's server mounts it. */
internal fun agentServer(port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        // Every request under /api/agent-runtime/ reaches the stub, since HttpServer contexts
        // match by path prefix.
        createContext("/api/agent-runtime/", AgentRuntimeStub())
        // A cached pool gives each exchange its own thread rather than the server's dispatcher
        // thread, so a long streamed reply doesn't hold up other requests.
        executor = Executors.newCachedThreadPool()
        start()
    }

/** The config the app's chatbot screen builds, pointed at [port]. */
internal fun chatConfig(port: Int) =
    ChatWidgetConfig.make(baseUrl = "http://127.0.0.1:$port", agentId = "default-agent", agentName = "axess AI", accentColor = Color.Blue)
        .copy(topic = "sexual_health_support", dynamicTags = mapOf("app" to "axess"))

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatViewModelTest {
    // Port 0 lets the system choose a free port. The model is built after the server, so it reads
    // the actual port from server.address.
    private val server = agentServer()
    private val model: ChatViewModel =
        AgentFrontend.createViewModel(ApplicationProvider.getApplicationContext(), chatConfig(server.address.port))

    @After fun stop() = server.stop(0)

    // Each pass runs the main looper's tasks for 20 ms, then sleeps 10 ms so network threads can
    // progress. After 10 seconds it fails and lists the messages so far.
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (System.currentTimeMillis() > end) fail("timed out: $what; messages ${model.messages}")
            Thread.sleep(10)
        }
    }

    @Test
    fun sendingStreamsTheReplyIntoOneAssistantMessage() {
        // The user message is expected at once, before any reply arrives.
        model.sendMessage("Is the pill safe")
        assertEquals(MessageRole.USER, model.messages.first().role)
        var partial = false
        waitUntil("reply") {
            // Checked on every pass: the second message counts as partial if it is still streaming
            // and already has content.
            model.messages.getOrNull(1)?.let { if (it.isStreaming && it.content.isNotEmpty()) partial = true }
            !model.isStreaming
        }
        assertTrue("a partial reply was shown while streaming", partial)
        val reply = model.messages.single { it.role == MessageRole.ASSISTANT }
        assertFalse(reply.isStreaming)
        // "Is the pill safe" has 4 words, which the reply must mention.
        assertTrue(reply.content, reply.content.startsWith("You asked: **Is the pill safe**") && "4 words" in reply.content)
        // The topic was sent as sexual_health_support; the reply must show it with spaces.
        assertTrue("topic reached the runtime", "sexual health support" in reply.content)
    }

    @Test
    fun aTableRequestYieldsATableBlockBetweenTextMessages() {
        model.sendMessage("Show a table of condom sizes")
        waitUntil("reply") { model.messages.size > 1 && !model.isStreaming }
        // Expected order: the user's text, an assistant text, then a message holding content
        // blocks.
        assertEquals(listOf(MessageType.TEXT, MessageType.TEXT, MessageType.CONTENT_BLOCKS), model.messages.map { it.type })
        val table = model.messages.last().metadata!!.contentBlocks!!.single() as TableBlock
        assertEquals(listOf("Word", "Letters"), table.headers)
        // Row 4 is the fifth word of "Show a table of condom sizes": condom, with 6 letters.
        assertEquals(listOf("condom", "6"), table.rows!![4])
    }
}
