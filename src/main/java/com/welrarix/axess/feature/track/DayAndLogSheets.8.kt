package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessPaper

// Faces, best to worst; each is labelled for screen readers.
private val MOODS = listOf("😄", "🙂", "😐", "🙁", "😠")

// Tapping the mood that is already chosen clears it.
private fun toggleMood(selected: Boolean, index: Int, state: MutableState<AxessDay>) {
    state.value = state.value.copy(mood = if (selected) null else index)
}

private fun SemanticsPropertyReceiver.describe(label: String) {
    contentDescription = label
}

private fun openUrgent(onClose: () -> Unit, nav: AxessNav) {
    onClose()
    nav.act("urgent")
}

@Composable
private fun MoodSection(state: MutableState<AxessDay>) {
    ChipRow { ChipRowContent(state) }
    // Only offer the face check-in when mood is part of the selected symptoms.
    if ("Mood changes" in state.value.symptoms) {
        // Hiding this block when "Mood changes" is deselected leaves any stored mood in place.
        Column(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(axessLilacTone)
                .padding(12.dp),
        ) {
            Text(
                text = stringResource(R.string.log_mood_question),
                color = axessInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The list position is what gets stored as mood, so 0 is the best face and 4 the
                // worst. Reordering MOODS changes the meaning of moods that are already saved.
                MOODS.forEachIndexed { index, face ->
                    val isSelected = state.value.mood == index
                    // The label gets a one-based position and the total, so the second face passes
                    // 2 and 5.
                    val a11yLabel = stringResource(
                        R.string.log_mood_a11y, index + 1, MOODS.size,
                    )
                    // Each face is a 48dp circle and a selectable radio button, so screen readers
                    // treat the row as one single choice. The contentDescription gives each face a
                    // spoken label. An unselected face keeps a 0dp transparent border, so only the
                    // colours change when the choice moves.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(if (isSelected) axessPaper else Color.Transparent)
                            .border(
                                width = if (isSelected) axessBorderWidth else 0.dp,
                                color = if (isSelected) axessInk else Color.Transparent,
                                shape = CircleShape,
                            )
                            .selectable(
                                selected = isSelected,
                                onClick = { state.value = state.value.copy(mood = index) },
                                role = Role.RadioButton,
                            )
                            .semantics { contentDescription = a11yLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = face, fontSize = 28.sp)
                    }
                }
            }
        }
    }
}
