package com.welrarix.axess.designsystem

import androidx.compose.ui.graphics.Color
import com.welrarix.axess.ui.theme.axessBlush
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPetal
import com.welrarix.axess.ui.theme.axessRose
import com.welrarix.axess.ui.theme.axessSoft

/**
 * Each tone pairs a background with the content and accent colors drawn over it. The light
 * backgrounds all share axessInk content and an axessGrape accent.
 */
enum class AxessTone(
    val background: Color,
    val content: Color,
    val accent: Color,
) {
    WHITE(
        background = Color.White,
        content = axessInk,
        accent = axessGrape,
    ),
    PAPER(
        background = axessPaper,
        content = axessInk,
        accent = axessGrape,
    ),
    LILAC(
        background = axessLilacTone,
        content = axessInk,
        accent = axessGrape,
    ),
    BLUSH(
        background = axessBlush,
        content = axessInk,
        accent = axessGrape,
    ),
    ROSE(
        background = axessRose,
        content = axessInk,
        accent = axessGrape,
    ),
    PETAL(
        background = axessPetal,
        content = axessInk,
        accent = axessGrape,
    ),
    SOFT(
        background = axessSoft,
        content = axessInk,
        accent = axessGrape,
    ),
    /**
     * On the two dark tones, content switches to a light color and the accent moves to axessBlush.
     * On GRAPE, an axessGrape accent would match the background.
     */
    GRAPE(
        background = axessGrape,
        content = Color.White,
        accent = axessBlush,
    ),
    INK(
        background = axessInk,
        content = axessPaper,
        accent = axessBlush,
    ),
}
