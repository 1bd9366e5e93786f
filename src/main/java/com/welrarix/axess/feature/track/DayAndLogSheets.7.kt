package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk

/** Fill colours for the 11 pain scores, 0 to 10. */
private val PAIN_COLOURS = listOf(
    0xFFD8E4CC, 0xFFC7DAAE, 0xFFB6CF8F, 0xFFDCD08C, 0xFFE7BE7A,
    0xFFE7A46D, 0xFFE08A63, 0xFFC96A65, 0xFF9C6AB5, 0xFF6E5BA8, 0xFF4A3E7E,
)

@Composable
private fun PainScoreRow(draft: MutableState<AxessDay>, nav: AxessNav, onDismiss: () -> Unit) {
    // Eleven equal-width score cells, 0 to 10.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        // Score doubles as the index into PAIN_COLOURS, so this range and the list's 11 entries
        // must change together.
        for (score in 0..10) {
            // A null pain matches no cell, so nothing is selected.
            val selected = draft.value.pain == score
            // stringResource is composable, so it is read here. The semantics lambda below cannot
            // call it.
            val a11y = stringResource(R.string.log_pain_a11y, score)
            // The selected score gets a thicker ink border.
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(0.8f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(PAIN_COLOURS[score]))
                    .border(
                        width = if (selected) 3.dp else axessBorderWidth,
                        color = axessInk,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .selectable(selected = selected, onClick = {
                        // Tapping the active score de-selects it.
                        draft.value = draft.value.copy(pain = if (selected) null else score)
                    }, role = Role.RadioButton)
                    .semantics {
                        this.contentDescription = a11y
                    },
                contentAlignment = Alignment.Center,
            ) {
                // White text is used for scores 8 to 10 only. Keep this threshold in step with
                // those fills.
                Text(
                    score.toString(),
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    color = if (score >= 8) Color.White else axessInk,
                )
            }
        }
    }
    // The let block must end in a non-null value (here Unit), or the end labels would also appear
    // under a chosen score. The labels show only while pain is null.
    draft.value.pain?.let { score ->
        Text(
            stringResource(painBand(score)),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = if (score >= 9) axessGrape else axessInk,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Scores 9 and 10 offer the urgent-help link, matching the grape band colour above.
        if (score >= 9) {
            // The sheet is dismissed before navigating, so resources don't open underneath it.
            LinkText(stringResource(R.string.log_urgent_help), onClick = {
                onDismiss()
                nav.openResources()
            })
        }
    } ?: Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
        // End labels for the scale, shown until a score is picked.
        Text(stringResource(R.string.log_pain_none), fontWeight = FontWeight.SemiBold, color = axessInk, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(stringResource(R.string.log_pain_worst), fontWeight = FontWeight.SemiBold, color = axessInk, fontSize = 12.sp)
    }
}
