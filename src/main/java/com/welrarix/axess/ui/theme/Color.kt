package com.welrarix.axess.ui.theme

import androidx.compose.ui.graphics.Color

val AxessInk = Color(0xFF30203F)
val AxessPaper = Color(0xFFFFF9EF)
val AxessGrape = Color(0xFF6B3484)
val AxessGrapeMid = Color(0xFF9F79B3)
val AxessLilacTone = Color(0xFFD9CDE5)
val AxessBlush = Color(0xFFF1C7EB)
val AxessRose = Color(0xFFF4AFD0)
val AxessPetal = Color(0xFFFBE6F6)
val AxessSoft = Color(0xFFF0EAF5)
val AxessNight = Color(0xFF21172D)
val AxessMutedInk = Color(0xFF695C71)
val AxessUrgent = Color(0xFFB00020)
val AxessSurface = Color(0xFFFFFFFF)

/**
 * Aliases for older names. AxessLilac resolves to the paper background colour, not a lilac tone.
 */
val AxessPurple = AxessGrape
val AxessPurpleLight = AxessLilacTone
val AxessLilac = AxessPaper
val AxessTextPrimary = AxessInk
