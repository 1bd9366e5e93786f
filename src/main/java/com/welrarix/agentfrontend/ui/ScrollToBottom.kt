package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.ScrollState

/**
 * Animates [scrollState] to its current maxValue.
 */
internal suspend fun scrollToBottom(scrollState: ScrollState) {
    // maxValue is read once when called, so later content growth is not chased.
    scrollState.animateScrollTo(scrollState.maxValue)
}
