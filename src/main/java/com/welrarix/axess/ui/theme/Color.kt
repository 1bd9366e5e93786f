package com.welrarix.axess.ui.theme

import androidx.compose.ui.graphics.Color

val axessInk = Color(0xFF30203F)
val axessPaper = Color(0xFFFFF9EF)
val axessGrape = Color(0xFF6B3484)
val axessGrapeMid = Color(0xFF9F79B3)
val axessLilacTone = Color(0xFFD9CDE5)
val axessBlush = Color(0xFFF1C7EB)
val axessRose = Color(0xFFF4AFD0)
val axessPetal = Color(0xFFFBE6F6)
val axessSoft = Color(0xFFF0EAF5)
val axessNight = Color(0xFF21172D)
val axessMutedInk = Color(0xFF695C71)
val axessUrgent = Color(0xFFB00020)
val axessSurface = Color(0xFFFFFFFF)

/**
 * Aliases for older names. axessLilac resolves to the paper background colour, not a lilac tone.
 */
val axessPurple = axessGrape
val axessPurpleLight = axessLilacTone
val axessLilac = axessPaper
val axessTextPrimary = axessInk
