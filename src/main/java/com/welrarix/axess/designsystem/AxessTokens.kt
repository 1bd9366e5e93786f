package com.welrarix.axess.designsystem

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.welrarix.axess.ui.theme.Typography
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessSurface

/** Width of the ink outline drawn around cards, chips, buttons and circles. */
val axessBorderWidth: Dp = 2.dp

/**
 * A solid ink copy of [shape], offset [depth] down and to the end, drawn behind the element. While
 * [pressed], the shadow is gone and the element itself moves by [depth], so it looks pushed into
 * its shadow. Apply it before clip so the shadow is not cut off.
 */
fun Modifier.axessPressShadow(shape: Shape, pressed: Boolean, depth: Dp = 3.dp): Modifier =
    offset { if (pressed) IntOffset(depth.roundToPx(), depth.roundToPx()) else IntOffset.Zero }
        .drawBehind {
            if (!pressed) {
                val outline = shape.createOutline(size, layoutDirection, this)
                translate(depth.toPx(), depth.toPx()) { drawOutline(outline, axessInk) }
            }
        }

/**
 * Height of the floating tab bar that overlays the bottom of each tab's screen. The navigation
 * shell provides it; outside the shell it is 0dp.
 */
val LocalTabBarInset = compositionLocalOf { 0.dp }

/** Bottom padding as tall as the tab bar ([LocalTabBarInset]), so content can scroll clear of it. */
@Composable
fun Modifier.tabBarPadding(): Modifier = padding(bottom = LocalTabBarInset.current)

/**
 * Design tokens by role, for screens that read colours and type through roles rather than by
 * colour name. Each role is one of the ui.theme colours and styles. Not to be confused with the
 * ui.theme AxessTheme composable, which applies the Material theme.
 */
object AxessTheme {
    /** Colour roles. */
    object Colors {
        /** Text on a hero or card surface. */
        val onHero: Color = axessInk
        /** Secondary text on a hero or card surface. */
        val onHeroMuted: Color = axessMutedInk
        /** Fill of the main action. */
        val accent: Color = axessGrape
        /** Text and icons on [accent]. */
        val onAccent: Color = axessSurface
        /** Primary ink for text, selected fills and outlines. */
        val inkPrimary: Color = axessInk
        /** Outline of unselected controls. */
        val lineStrong: Color = axessInk
        /** Page background, and text on [inkPrimary]. */
        val paper: Color = axessPaper
    }

    /** Type roles. */
    object Type {
        /** Labels of controls and fields. */
        val label: TextStyle = Typography.labelLarge
    }

    val colors = Colors
    val type = Type

    /** Outlined text field colours: ink outline and text on white, grape when focused. */
    @Composable
    fun axessFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = axessInk,
        unfocusedTextColor = axessInk,
        focusedContainerColor = axessSurface,
        unfocusedContainerColor = axessSurface,
        cursorColor = axessGrape,
        focusedBorderColor = axessGrape,
        unfocusedBorderColor = axessInk,
        focusedLabelColor = axessGrape,
        unfocusedLabelColor = axessMutedInk,
    )
}
