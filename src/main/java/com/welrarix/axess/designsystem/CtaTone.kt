package com.welrarix.axess.designsystem

import androidx.compose.ui.graphics.Color
import com.welrarix.axess.ui.theme.axessBlush
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessPaper

/**
 * bordered defaults to false, so among these tones only PAPER draws a border.
 */
enum class CtaTone(val background: Color, val content: Color, val bordered: Boolean = false) {
    GRAPE(axessGrape, Color.White),
    BLUSH(axessBlush, axessInk),
    INK(axessInk, axessPaper),
    PAPER(axessPaper, axessInk, bordered = true),
}
