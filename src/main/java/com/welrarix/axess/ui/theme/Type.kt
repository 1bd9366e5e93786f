/*
 * Defines the Inter font family with five weights and a Material 3 Typography in which every style
 * uses Inter with a 1.21em line height. Most styles are built fresh by inter(), which leaves other
 * fields at their TextStyle defaults. The two headline styles instead copy the Material base
 * styles, keeping their size and spacing while changing font, weight and line height.
 */
package com.welrarix.axess.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R

val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_extrabold, FontWeight.ExtraBold),
)

/**
 * Default Material typography, read only for the headlineMedium and headlineSmall styles.
 */
private val base = Typography()

/**
 * An em line height scales with font size, so 16sp body text gets lines of about 19.36sp.
 */
val AxessLineHeight = 1.21.em
/**
 * Negative tracking tightens the display styles and headlineLarge. At 44sp it comes to about
 * -1.98sp.
 */
private val HeadlineTracking = (-0.045).em

// Keeps the base style but swaps its font family for Inter.
private fun TextStyle.inter() = copy(fontFamily = Inter)

/**
 * size is taken in sp. An Unspecified tracking keeps the default letter spacing.
 */
private fun inter(
    size: Int,
    weight: FontWeight = FontWeight.Normal,
    tracking: TextUnit = TextUnit.Unspecified,
) = TextStyle(
    fontFamily = Inter,
    fontSize = size.sp,
    fontWeight = weight,
    letterSpacing = tracking,
    lineHeight = AxessLineHeight,
)

val Typography = Typography(
    displayLarge = inter(44, FontWeight.ExtraBold, HeadlineTracking),
    displayMedium = inter(34, FontWeight.ExtraBold, HeadlineTracking),
    displaySmall = inter(25, FontWeight.ExtraBold, HeadlineTracking),
    headlineLarge = inter(18, FontWeight.ExtraBold, HeadlineTracking),
    headlineMedium = base.headlineMedium.inter().copy(
        fontWeight = FontWeight.ExtraBold,
        lineHeight = AxessLineHeight,
    ),
    headlineSmall = base.headlineSmall.inter().copy(
        fontWeight = FontWeight.ExtraBold,
        lineHeight = AxessLineHeight,
    ),
    titleLarge = inter(17, FontWeight.ExtraBold, (-0.03).em),
    titleMedium = inter(16, FontWeight.Bold),
    titleSmall = inter(15, FontWeight.Bold),
    bodyLarge = inter(16),
    bodyMedium = inter(14),
    bodySmall = inter(13),
    labelLarge = inter(15, FontWeight.Bold),
    labelMedium = inter(13, FontWeight.SemiBold),
    labelSmall = inter(11, FontWeight.SemiBold, 0.015.em),
)
