package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.RelationshipUnit
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone

@Composable
private fun diaryChoiceSection(nav: AxessNav, state: MutableState<Boolean>) {
    ChipRow {
        // Chips compare against true and false explicitly, so a choice that is neither leaves both
        // unselected.
        AxessKitChip(
            stringResource(R.string.track_yes),
            diaryChoice(state) == true,
            onClick = { setDiaryChoice(state, true) },
            role = Role.RadioButton,
        )
        AxessKitChip(
            stringResource(R.string.track_no),
            diaryChoice(state) == false,
            onClick = { setDiaryChoice(state, false) },
            role = Role.RadioButton,
        )
    }
    // The kit link is only offered once "no" has been picked, not while unanswered.
    if (diaryChoice(state) == false) {
        LinkText(stringResource(R.string.action_order_kit)) { nav.act("kit") }
    }
}

@Composable
private fun emergencyAndPepSection(
    state: MutableState<Boolean>,
    hideEmergency: Boolean,
    nav: AxessNav,
) {
    ChipRow {
        // Selection is the flag and its negation, so exactly one of these two chips is always
        // marked.
        AxessKitChip(
            stringResource(R.string.track_yes),
            diaryFlag(state),
            onClick = { setDiaryFlag(state, true) },
            role = Role.RadioButton,
        )
        AxessKitChip(
            stringResource(R.string.track_no),
            !diaryFlag(state),
            onClick = { setDiaryFlag(state, false) },
            role = Role.RadioButton,
        )
    }
    // The help panel opens only while the flag is false, and closes as soon as "yes" is picked.
    if (!diaryFlag(state)) {
        Column(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(axessLilacTone)
                .padding(12.dp),
        ) {
            // Content is read only while the panel is shown.
            val content = rememberContent()
            // hideEmergency removes only the emergency block; the PEP text and link stay whenever
            // the panel is open.
            if (!hideEmergency) {
                BodyText(stringResource(R.string.worried_pregnancy, content.emergency.text), size = 14)
                LinkText(stringResource(R.string.read_about_ec)) {
                    nav.openArticle(content.emergency.article)
                }
            }
            BodyText(stringResource(R.string.worried_hiv), size = 14)
            LinkText(stringResource(R.string.action_about_pep)) { nav.act("pep") }
        }
    }
}

@Composable
private fun diaryNoteField(state: MutableState<String>) {
    // Focused and unfocused colors are the same, so focus does not change the border or background
    // color.
    OutlinedTextField(
        value = diaryText(state),
        onValueChange = { updateDiaryText(state, it) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = axessInk,
            unfocusedBorderColor = axessInk,
        ),
    )
}

// Stores the picked unit's name in the text state.
private fun selectUnit(unit: RelationshipUnit, state: MutableState<String>) {
    setDiaryText(state, unit.name)
}
