package com.welrarix.agentfrontend.models

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Date

/**
 * The sub-agents at work on the current reply, innermost last. Snapshot-backed, so a composable
 * reading [topFrame] follows it live.
 */
class SubAgentActivityState {
    /** One running sub-agent. */
    data class Frame(
        val id: String,
        val agentName: String,
        val currentToolName: String? = null,
        val liveText: String = "",
        val startedAt: Date = Date(),
    )

    private val frames = mutableStateListOf<Frame>()

    /** When the outermost running sub-agent started; null while none runs. */
    var bracketStartedAt: Date? by mutableStateOf(null)
        private set

    /** The innermost running sub-agent, or null when idle. */
    val topFrame: Frame? get() = frames.lastOrNull()

    /** A sub-agent started. */
    fun start(id: String, agentName: String, toolName: String?) {
        if (frames.isEmpty()) bracketStartedAt = Date()
        frames.add(Frame(id = id, agentName = agentName, currentToolName = toolName))
    }

    /** A running sub-agent produced [text] or moved on to [toolName]. */
    fun update(id: String, text: String?, toolName: String?) {
        val i = frames.indexOfLast { it.id == id }
        if (i < 0) return
        val f = frames[i]
        frames[i] = f.copy(liveText = f.liveText + (text ?: ""), currentToolName = toolName ?: f.currentToolName)
    }

    /** A sub-agent finished. */
    fun end(id: String) {
        frames.removeAll { it.id == id }
        if (frames.isEmpty()) bracketStartedAt = null
    }

    /** Forgets every frame, e.g. when a reply ends or is stopped. */
    fun clear() {
        frames.clear()
        bracketStartedAt = null
    }
}
