/*
 * Runs a scripted, narrated demo tour of the app. The constructor flattens every chapter of
 * DemoScript into one ordered step list, and a single position walks through that list. Each
 * step's action calls back into the navigation methods below, which publish state flows and
 * buffered navigation intents for the UI to follow. After each step, auto-advance speaks the
 * caption through tts and then waits out the rest of stepDuration. start must run first, because
 * captions resolve only once a context is stored; sample data is seeded on start and cleaned up on
 * stop or finish.
 */
package com.welrarix.axess.core.demo

import android.content.Context
import android.util.Log
import com.welrarix.axess.core.data.TrackerStore
import com.welrarix.axess.feature.home.SymptomState
import com.welrarix.axess.feature.track.ContraceptionMethod
import com.welrarix.axess.feature.track.Segment
import com.welrarix.axess.navigation.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the in-app guided demo tour. Exposes navigation state and intents
 * ([selectedTab], [navIntents], [trackSegment]) and playback and prompt
 * state ([isRunning], [prompt]) for the UI layer to render.
 */
class DemoCoordinator(
    private val trackerStore: TrackerStore,
    private val seeder: SampleDataSeeder = SampleDataSeeder(trackerStore),
    val tts: ElevenLabsTts = ElevenLabsTts(),
) {
    val chapters: List<DemoChapter> = DemoScript.chapters
    /**
     * Property initializers run in declaration order, so this must stay below chapters, which
     * buildFlat reads.
     */
    private val flat: List<FlatStep> = buildFlat()

    // Demo-wide settings
    var stepDuration = 4.5
    /**
     * Checked only in start; stop and finish call cleanup regardless.
     */
    var useSampleData: Boolean = true

    // ── Navigation wiring ───────────────────────────────────────────────
    /** Currently selected tab or route. */
    private val _selectedTab = MutableStateFlow<String?>(null)
    val selectedTab: StateFlow<String?> = _selectedTab.asStateFlow()

    /** Navigation intents, buffered until a screen collects them. */
    private val _navIntents = Channel<String>(Channel.BUFFERED)
    /**
     * trySend never suspends. With receiveAsFlow each intent is delivered to one collector only,
     * not broadcast to all.
     */
    val navIntents: Flow<String> = _navIntents.receiveAsFlow()

    /** Active modal/prompt sheet. [Prompt.None] means none. */
    private val _prompt = MutableStateFlow<Prompt>(Prompt.None)
    val prompt: StateFlow<Prompt> = _prompt.asStateFlow()

    /** Track segment to show. `null` = leave segment alone. */
    private val _trackSegment = MutableStateFlow<Segment?>(null)
    val trackSegment: StateFlow<Segment?> = _trackSegment.asStateFlow()

    /** Contraception method to open. */
    private val _contraceptionMethod = MutableStateFlow<ContraceptionMethod?>(null)
    val contraceptionMethod: StateFlow<ContraceptionMethod?> = _contraceptionMethod.asStateFlow()

    /** Symptom checker hand-off state. */
    private val _symptomState = MutableStateFlow(SymptomState())
    val symptomState: StateFlow<SymptomState> = _symptomState.asStateFlow()

    /**
     * Epoch day to pre-select after a quick-add request; cleared via
     * [consumePendingTrackerDate].
     */
    private val _pendingTrackerDate = MutableStateFlow<Long?>(null)
    /**
     * Set only by quickAdd; no navigation intent accompanies it.
     */
    val pendingTrackerDate: StateFlow<Long?> = _pendingTrackerDate.asStateFlow()

    /** Clear the pending quick-add epoch after it was acted on. */
    fun consumePendingTrackerDate() { _pendingTrackerDate.value = null }

    // ── Playback state ──────────────────────────────────────────────────
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    private val _chapterIndex = MutableStateFlow(0)
    val chapterIndex: StateFlow<Int> = _chapterIndex.asStateFlow()

    private val _stepInChapter = MutableStateFlow(0)
    /**
     * Zero-based index within the current chapter, computed in apply as position minus the
     * chapter's first flat index.
     */
    val stepInChapter: StateFlow<Int> = _stepInChapter.asStateFlow()

    private val _stepsInChapter = MutableStateFlow(0)
    val stepsInChapter: StateFlow<Int> = _stepsInChapter.asStateFlow()

    private val _caption = MutableStateFlow("")
    val caption: StateFlow<String> = _caption.asStateFlow()

    private val _chapterTitle = MutableStateFlow("")
    val chapterTitle: StateFlow<String> = _chapterTitle.asStateFlow()

    private val _captionEdge = MutableStateFlow(DemoCaptionEdge.BOTTOM)
    val captionEdge: StateFlow<DemoCaptionEdge> = _captionEdge.asStateFlow()

    /**
     * Index into flat of the step currently shown.
     */
    private var position: Int = 0
    /**
     * At most one pending auto-advance; every path that changes step or stops cancels it first.
     */
    private var advanceJob: Job? = null
    /**
     * Application context stored by start; while null, captions and titles resolve to empty
     * strings.
     */
    private var context: Context? = null
    /**
     * SupervisorJob keeps a failing seeding or narration child from cancelling the other children
     * of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ── Playback control ────────────────────────────────────────────────

    fun start(atChapter: Int = 0, context: Context) {
        this.context = context.applicationContext
        if (useSampleData) {
            scope.launch { seeder.seedIfEmpty() }
        }
        _isRunning.value = true
        _isPaused.value = false
        _prompt.value = Prompt.None
        // indexOfFirst gives -1 for an unknown chapter; coercing it to 0 starts the tour at the
        // first step instead.
        val target = flat.indexOfFirst { it.chapter == atChapter }
        apply(target.coerceAtLeast(0))
    }

    /**
     * Unlike finish, this also clears the prompt and resets the symptom checker state.
     */
    fun stop() {
        advanceJob?.cancel()
        advanceJob = null
        _isRunning.value = false
        _isPaused.value = false
        _prompt.value = Prompt.None
        _symptomState.value = SymptomState()
        tts.stop()
        scope.launch { seeder.cleanup() }
    }

    /**
     * Keeps the current position. Resume reschedules the same step, so its caption is spoken again
     * with the full duration.
     */
    fun pause() {
        _isPaused.value = true
        advanceJob?.cancel()
        advanceJob = null
        tts.stop()
    }

    fun resume() {
        if (!_isRunning.value) return
        _isPaused.value = false
        scheduleAutoAdvance()
    }

    /**
     * On the last step this ends the tour instead of wrapping around.
     */
    fun next() {
        if (position < flat.size - 1) {
            apply(position + 1)
        } else {
            finish()
        }
    }

    fun previous() {
        if (position > 0) apply(position - 1)
    }

    /**
     * Also true when flat is empty, since 0 >= -1.
     */
    val isLastStep: Boolean get() = position >= flat.size - 1

    /**
     * Pauses so auto-advance cannot change steps while the picker is open.
     */
    fun showChapterPicker() {
        if (_isRunning.value) pause()
        _prompt.value = Prompt.ChapterPicker
    }

    fun dismissChapterPicker() {
        if (_prompt.value is Prompt.ChapterPicker) _prompt.value = Prompt.None
    }

    // ── Internal ────────────────────────────────────────────────────────

    private data class FlatStep(val chapter: Int, val titleRes: Int, val start: Int, val count: Int, val step: DemoStep)

    /**
     * Each entry records its chapter's first flat index and step count. Example: chapters of 3 and
     * 2 steps give positions 0–4, and position 3 becomes chapter 1, start 3, count 2. A chapter
     * with no steps adds nothing.
     */
    private fun buildFlat(): List<FlatStep> {
        val out = mutableListOf<FlatStep>()
        chapters.forEachIndexed { ci, chapter ->
            val start = out.size
            chapter.steps.forEach { step ->
                out.add(FlatStep(ci, chapter.titleRes, start, chapter.steps.size, step))
            }
        }
        return out
    }

    /**
     * Indices out of range are ignored. The step's action runs before the caption is updated, and
     * scheduling comes last so it narrates the new caption.
     */
    private fun apply(pos: Int) {
        if (pos !in flat.indices) return
        advanceJob?.cancel()
        position = pos

        val entry = flat[pos]
        _chapterIndex.value = entry.chapter
        _stepInChapter.value = pos - entry.start
        _stepsInChapter.value = entry.count
        entry.step.action.invoke(this)
        _caption.value = context?.getString(entry.step.captionRes).orEmpty()
        _chapterTitle.value = context?.getString(entry.titleRes).orEmpty()
        _captionEdge.value = entry.step.captionEdge

        scheduleAutoAdvance()
    }

    /**
     * Called only from the advance job; the checks guard against a stop or pause that lands just
     * before it runs.
     */
    private fun autoNext() {
        if (!_isRunning.value || _isPaused.value) return
        if (position >= flat.size - 1) {
            finish()
        } else {
            apply(position + 1)
        }
    }

    /**
     * The caption and duration are captured now, so later edits do not affect this step. Example:
     * with 4.5 s and speak returning after 3.2 s, the job waits 1.3 s; if speak takes 6 s, it
     * advances at once.
     */
    private fun scheduleAutoAdvance() {
        advanceJob?.cancel()
        if (!_isRunning.value || _isPaused.value) return
        val spoken = _caption.value
        val targetDuration = stepDuration
        advanceJob = scope.launch {
            val started = System.currentTimeMillis()
            tts.speak(spoken)
            // Bail out quietly if we were torn down or paused mid-narration.
            if (!isActive || !_isRunning.value || _isPaused.value) return@launch
            val elapsed = (System.currentTimeMillis() - started) / 1000.0
            val remaining = targetDuration - elapsed
            if (remaining > 0) delay((remaining * 1000).toLong())
            if (isActive && _isRunning.value && !_isPaused.value) autoNext()
        }
    }

    /**
     * Reached when the last step ends. The prompt and symptom state are left as they were.
     */
    private fun finish() {
        advanceJob?.cancel()
        advanceJob = null
        _isRunning.value = false
        _isPaused.value = false
        tts.stop()
        scope.launch { seeder.cleanup() }
    }

    // ── Progressive navigation + actions (called from [DemoStep.action]) ─

    /** Switch to the given tab. */
    fun navigateTo(tab: String) {
        // Clears any open prompt so the overlay does not persist on the new tab.
        Log.d("DemoCoordinator", "navigateTo: $tab")
        _prompt.value = Prompt.None
        _selectedTab.value = tab
        _navIntents.trySend(tab)
    }

    /** Open the AI chatbot prompt on the home tab. */
    fun openChatbot() {
        Log.d("DemoCoordinator", "openChatbot")
        // The tab is set before the prompt, so the overlay shows on the home screen.
        _selectedTab.value = "home"
        _navIntents.trySend("home")
        _prompt.value = Prompt.Chatbot
    }

    /** Dismiss the AI chatbot modal. */
    fun dismissChatbot() {
        if (_prompt.value is Prompt.Chatbot) _prompt.value = Prompt.None
    }

    /** Open the symptom checker with the given state. */
    fun openSymptomChecker(state: SymptomState) {
        // The state is published before the prompt opens, so the checker renders with it.
        Log.d("DemoCoordinator", "openSymptomChecker: $state")
        _selectedTab.value = "home"
        _navIntents.trySend("home")
        _symptomState.value = state
        _prompt.value = Prompt.SymptomChecker
    }

    /** Dismiss the symptom checker. */
    fun dismissSymptomChecker() {
        if (_prompt.value is Prompt.SymptomChecker) _prompt.value = Prompt.None
    }

    /** Open the feedback form on the profile tab. */
    fun openFeedback() {
        Log.d("DemoCoordinator", "openFeedback")
        _selectedTab.value = "profile"
        _navIntents.trySend("profile")
        _prompt.value = Prompt.Feedback
    }

    /** Dismiss the feedback form. */
    fun dismissFeedback() {
        if (_prompt.value is Prompt.Feedback) _prompt.value = Prompt.None
    }

    /** Open the tab for a Track segment and select that segment. */
    fun openTrack(segment: Segment) {
        Log.d("DemoCoordinator", "openTrack: $segment")
        // Two segments share the calendar tab, so selectedTab alone cannot tell CALENDAR from
        // PERIOD; trackSegment carries the difference.
        val tab = when (segment) {
            Segment.CALENDAR -> "calendar"
            Segment.PERIOD -> "calendar" // period logging lives on the calendar tab
            Segment.CONTRACEPTION -> "contraception"
            Segment.PREP -> "prep"
            Segment.DIARY -> "diary"
        }
        _selectedTab.value = tab
        _navIntents.trySend(tab)
        _trackSegment.value = segment
    }

    /** Open a specific contraception method screen. */
    fun openContraception(method: ContraceptionMethod) {
        Log.d("DemoCoordinator", "openContraception: $method")
        // These keys become route arguments. selectedTab then holds the full route rather than a
        // plain tab name.
        val key = when (method) {
            ContraceptionMethod.DEPO -> "injection"
            ContraceptionMethod.COC -> "combined-pill"
            ContraceptionMethod.POP -> "mini-pill"
            ContraceptionMethod.RING -> "ring"
            ContraceptionMethod.PATCH -> "patch"
            ContraceptionMethod.COIL -> "copper-coil"
        }
        val route = Routes.method(key)
        _selectedTab.value = route
        _navIntents.trySend(route)
        // Also pre-select the contraception segment and method.
        _trackSegment.value = Segment.CONTRACEPTION
        _contraceptionMethod.value = method
    }

    /**
     * Hand off a quick-add request: sets the pending [epochDay], pre-selects
     * [method] if given, and selects [segment].
     */
    fun quickAdd(segment: Segment, method: ContraceptionMethod?, epochDay: Long) {
        Log.d("DemoCoordinator", "quickAdd: $segment method=$method day=$epochDay")
        // A null method leaves any earlier method selected.
        _pendingTrackerDate.value = epochDay
        if (method != null) _contraceptionMethod.value = method
        _trackSegment.value = segment
    }

    /** Which modal/prompt overlay, if any, the app layer should render. */
    sealed class Prompt {
        /**
         * None is the resting state. Each dismiss method clears only its own prompt, so it cannot
         * close a different one.
         */
        data object None : Prompt()
        data object ChapterPicker : Prompt()
        data object Chatbot : Prompt()
        data object SymptomChecker : Prompt()
        data object Feedback : Prompt()
    }
}
