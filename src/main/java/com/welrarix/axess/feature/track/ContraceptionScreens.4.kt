package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.designsystem.AxessArt
import com.welrarix.axess.designsystem.AxessTileArt
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.designsystem.axessPressShadow
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessPaper

/**
 * One method tile. Grape-filled when selected; [art] is an [AxessArt] key, and
 * when no drawable exists for it the tile shows a "+" mark instead.
 */
@Composable
private fun MethodTile(
    label: String,
    art: String,
    on: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape shared by shadow, clip and border so their outlines line up.
    val shape = RoundedCornerShape(16.dp)
    // Remembered so the same source survives recomposition; selectable reports presses into it and
    // the shadow reads them back.
    val source = remember { MutableInteractionSource() }
    // Drives axessPressShadow, so the press feedback is the shadow rather than a ripple.
    val pressed by source.collectIsPressedAsState()
    // Modifier order matters: axessPressShadow comes before clip, so the clip does not cut what it
    // draws, and the border is drawn over the fill.
    Column(
        modifier = modifier
            .axessPressShadow(shape, pressed = pressed)
            .clip(shape)
            .background(if (on) axessGrape else Color.White)
            .border(axessBorderWidth, axessInk, shape)
            // No ripple indication; the fill and ink border show the state
            .selectable(selected = on, onClick = onClick, interactionSource = source, indication = null, role = Role.Checkbox)
            .heightIn(min = 96.dp)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null lookup falls through to the "+" mark, so an unknown key never fails.
        val drawable = AxessArt.drawableOrNull(art)
        when {
            drawable != null -> Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (on) axessPaper else Color.Transparent),
            ) { AxessTileArt(drawable, 56.dp) }

            else -> Box(
                modifier = Modifier.height(56.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "+",
                    // Decorative glyph — the label below names the method (a11y).
                    modifier = Modifier.clearAndSetSemantics { },
                    color = if (on) Color.White else axessInk,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // White on the grape fill when selected, ink otherwise, matching the "+" mark.
        Text(
            label,
            color = if (on) Color.White else axessInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            // Allow up to 3 lines so long labels wrap instead of clipping.
            maxLines = 3,
        )
    }
}
