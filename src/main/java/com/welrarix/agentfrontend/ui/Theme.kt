package com.welrarix.agentfrontend.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

fun Color.Companion.fromHex(hex: String): Color {
    // Every leading '#' is removed, not just the first.
    val h = hex.trimStart('#')
    // Unparseable input falls back to 0x66CC.
    val v = h.toLongOrNull(16) ?: 0x66CC
    // The length picks the format. In "abc" each digit is multiplied by 17, so 0xA gives 170.
    return when (h.length) {
        3 -> Color(
            red = (((v shr 8) and 0xF) * 17).toInt(),
            green = (((v shr 4) and 0xF) * 17).toInt(),
            blue = ((v and 0xF) * 17).toInt(),
        )
        6 -> Color(
            red = ((v shr 16) and 0xFF).toInt(),
            green = ((v shr 8) and 0xFF).toInt(),
            blue = (v and 0xFF).toInt(),
        )
        // toInt keeps the low 32 bits, so "80FF0000" gives alpha 0x80.
        8 -> {
            // Treat as AARRGGBB.
            Color(v.toInt())
        }
        else -> Color(0xFF0066CC)
    }
}

/**
 * Luminance threshold so text is dark on light backgrounds and light on
 * dark backgrounds.
 */
val Color.contrastingTextColor: Color
    get() = if (luminance() > 0.179f) Color.Black else Color.White
