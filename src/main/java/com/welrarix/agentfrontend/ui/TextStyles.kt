package com.welrarix.agentfrontend.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.welrarix.agentfrontend.configuration.ChatAppearance

/** Fallback bubble fills, after the iOS system greys. */
object AgentColors {
    val SystemGray5 = Color(0xFFE5E5EA)
    val SystemGray6 = Color(0xFFF2F2F7)
}

private fun TextUnit.or(fallback: TextUnit) = if (isSpecified) this else fallback

/** [base] in the appearance's message size, line height and font, coloured [color]. */
fun ChatAppearance.proseStyle(base: TextStyle, color: Color): TextStyle = base.copy(
    color = color,
    fontSize = messageTextSize.or(base.fontSize),
    lineHeight = messageLineHeight.or(base.lineHeight),
    fontFamily = messageFontFamily,
)

/** [base] in the appearance's user-message size and the message font. */
fun ChatAppearance.userStyle(base: TextStyle): TextStyle = base.copy(
    fontSize = userTextSize.or(base.fontSize),
    fontFamily = messageFontFamily,
)

/** A markdown heading of [level] 1…6, scaled up from this prose style. */
fun TextStyle.heading(level: Int): TextStyle {
    val scale = when (level) { 1 -> 1.5f; 2 -> 1.3f; 3 -> 1.15f; 4 -> 1.05f; else -> 1f }
    val size = fontSize.or(14.sp)
    return copy(
        fontSize = size * scale,
        lineHeight = if (lineHeight.isSpecified) lineHeight * scale else TextUnit.Unspecified,
        fontWeight = if (level <= 2) FontWeight.Bold else FontWeight.SemiBold,
    )
}
