package com.welrarix.axess.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.welrarix.stubs.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Drives Compose through its semantics tree (androidx compose ui-test is not served here): every
 * Compose root, dialogs and sheets included, is collected as it is created; tests find nodes by
 * their text or content description, tap, type and read, with the main looper idled in small steps
 * because DataStore writes off the main thread. It starts the stand-in server (stubs/server) on the
 * port the build reserved, which the app's base URL already names. Use as a JUnit rule.
 */
class ComposeHarness : ExternalResource() {
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()

    override fun before() {
        StubServer.start()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }
    /**
     * The app's writes hold process-wide locks (TrackerStore's diary writes, TrackerReminderManager)
     * and resume on the main looper, whose queue the next test drops: let them end while the main
     * looper stays quiet for a while.
     */
    override fun after() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 3_000
        var quiet = 0
        while (quiet < 15 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            quiet = if (looper.isIdle) quiet + 1 else 0
            looper.idle()
        }
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Lets the main looper run for [millis], then lays out the roots (lazy lists compose items as they measure). */
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    /** Every semantics node on screen, merged as accessibility services see them. */
    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** What a node shows: its text, its field's text and its content description. */
    fun textOf(n: SemanticsNode): String =
        listOfNotNull(
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            n.config.getOrNull(SemanticsProperties.EditableText)?.text,
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ).joinToString(" ")

    /** All the text on screen, for messages and assertions. */
    fun screenText(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun waitFor(what: String, timeoutMs: Long = 10_000, find: () -> SemanticsNode?): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            find()?.let { return it }
            if (System.currentTimeMillis() > end) fail("not found: $what; on screen: ${screenText()}")
            Thread.sleep(20)
        }
    }

    /** Waits until [predicate] holds, idling the looper. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, predicate: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (predicate()) return
            if (System.currentTimeMillis() > end) fail("timed out: $what; on screen: ${screenText()}")
            Thread.sleep(20)
        }
    }

    /** The first node whose text contains [text]. */
    fun node(text: String, timeoutMs: Long = 10_000) =
        waitFor(text, timeoutMs) { nodes().firstOrNull { textOf(it).contains(text) } }

    /** Whether some node shows [text] now. */
    fun shows(text: String): Boolean { idle(); return nodes().any { textOf(it).contains(text) } }

    fun clickable(text: String) =
        waitFor("clickable $text") { nodes().firstOrNull { textOf(it).contains(text) && SemanticsActions.OnClick in it.config } }

    /** Taps the first clickable node showing [text]. */
    fun click(text: String) { clickable(text).config[SemanticsActions.OnClick].action!!.invoke(); idle() }

    /** Types [value] into the [index]th text field on screen (or the one whose label contains [label]). */
    fun type(value: String, label: String? = null, index: Int = 0) {
        val field = waitFor("text field ${label ?: index}") {
            nodes().filter { SemanticsActions.SetText in it.config && (label == null || textOf(it).contains(label)) }.getOrNull(index)
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Scrolls every scrollable container until [text] is on screen (lazy lists compose on demand). */
    fun scrollTo(text: String, steps: Int = 30): SemanticsNode {
        repeat(steps) {
            nodes().firstOrNull { textOf(it).contains(text) }?.let { return it }
            nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach {
                it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f)
            }
            idle()
        }
        return node(text)
    }

    /** Draws [activity]'s window (or the top-most root, for dialogs) into target/[name].png. */
    fun screenshot(activity: Activity, name: String, topRoot: Boolean = false): File {
        val view: View = if (topRoot) roots.last { it.view.isAttachedToWindow }.view.rootView else activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val f = File("target/$name.png").absoluteFile
        f.parentFile.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
