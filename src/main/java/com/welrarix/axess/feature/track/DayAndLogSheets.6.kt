package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk

// Bleeding level picker of the log sheet; tapping the selected level clears it.
@Composable
private fun BleedingLevelContent(
    tracking: AxessTracking,
    state: MutableState<AxessDay>,
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // There is one card per FlowLevel, in declaration order. Each card is 118dp wide, so the
        // row scrolls sideways instead of squeezing them.
        FlowLevel.entries.forEach { level ->
            val selected = state.value.bleeding == level
            // The padding between the two backgrounds is what leaves a 3dp ink strip under the
            // white or grape face. Swapping the order or dropping the second clip would lose that
            // ledge. The final 8dp padding comes after selectable, so the whole card stays the tap
            // target.
            Column(
                modifier = Modifier
                    .width(118.dp)
                    .height(187.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(axessInk)
                    .padding(bottom = 3.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (selected) axessGrape else Color.White)
                    .border(axessBorderWidth, axessInk, RoundedCornerShape(18.dp))
                    .selectable(selected = selected, role = Role.Checkbox) {
                        // A tap on the selected card sets bleeding to null, so no level is chosen.
                        // Any other tap replaces the value, so at most one level is ever selected,
                        // and copy keeps the other day fields.
                        state.value = state.value.copy(bleeding = if (selected) null else level)
                    }
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is inverted on the selected card so it stays visible on the grape
                // background.
                BleedIcon(
                    level = level,
                    sizeDp = 64,
                    inverted = selected,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
                Text(
                    stringResource(bleedingLabel(level)),
                    color = if (selected) Color.White else axessInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    stringResource(bleedingHint(level)),
                    color = if (selected) Color.White.copy(alpha = 0.85f) else axessMutedInk,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // This warning shows only for VERY_HEAVY and disappears once that level is cleared.
    if (state.value.bleeding == FlowLevel.VERY_HEAVY) {
        BodyText(
            stringResource(R.string.log_very_heavy),
            Modifier.padding(top = 8.dp),
            sizeSp = 14,
            bold = true,
        )
    }
    // This note always shows, and its wording depends on tracking.onHormones.
    BodyText(
        stringResource(if (tracking.onHormones) R.string.log_bleeding_hormonal else R.string.log_bleeding_period),
        Modifier.padding(top = 8.dp),
        sizeSp = 13,
    )
}
