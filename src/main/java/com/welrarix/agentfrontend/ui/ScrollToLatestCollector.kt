package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that jumps the chat list to the bottom whenever
 * its scrolling area grows — but stays out of the way when the user
 * has scrolled up to read older content.
 *
 * The `previousMax` / `hasLanded` flags distinguish "new content
 * arrived" from "user is scrolling around". On the first observation
 * (when `hasLanded` is false) we immediately land on the latest
 * content. After that, a scroll only triggers when the user is
 * already at (or near) the previous bottom; an 8-pixel tolerance
 * absorbs small layout wobble.
 */
internal class ScrollToLatestCollector(
    private val scrollState: ScrollState,
    private val previousMax: MutableIntState,
    private val hasLanded: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A zero extent is skipped without being stored, so the first landing waits for real
        // content.
        if (value == 0) return
        val prevMax = previousMax.intValue
        // The new maximum is stored before the check below, which compares against the old one.
        previousMax.intValue = value
        if (!hasLanded.value) {
            scrollState.scrollTo(value)
            hasLanded.value = true
        } else if (scrollState.value >= prevMax - 8) {
            scrollState.scrollTo(value)
        }
    }
}
