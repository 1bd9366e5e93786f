package com.welrarix.axess.feature.track

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.RelationshipUnit
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.normalizedPartnerName
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.ui.theme.axessInk
import java.time.LocalDate
import java.time.LocalTime

/**
 * A null date leaves the stored day unchanged. Days count from 1970-01-01, so 1970-01-02 is stored
 * as 1.
 */
private fun onDiaryDateSelected(diaryDate: MutableState<Long>, date: LocalDate?) {
    if (date != null) {
        diaryDate.value = date.toEpochDay()
    }
}

// Opens a 24-hour picker starting at the entered time, or now if it cannot be parsed.
private fun showDiaryTimePicker(context: Context, time: MutableState<String>) {
    val initial = runCatching { LocalTime.parse(time.value) }.getOrDefault(LocalTime.now())
    TimePickerDialog(
        context,
        { _, hour, minute -> time.value = String.format("%02d:%02d", hour, minute) },
        initial.hour,
        initial.minute,
        true,
    ).show()
}

private fun SemanticsPropertyReceiver.diaryTimeSemantics(label: String, time: MutableState<String>) {
    // The spoken description is the label, a comma, then the time text, which may be empty.
    contentDescription = "$label, ${time.value.ifBlank { "" }}"
}

/**
 * A blank time also makes the picker open at the current time, since it cannot be parsed.
 */
private fun clearDiaryTime(time: MutableState<String>) {
    time.value = ""
}

private fun SemanticsPropertyReceiver.labelSemantics(label: String) {
    contentDescription = label
}

private fun toggleFlag(flag: MutableState<Boolean>) {
    flag.value = !flag.value
}

@Composable
private fun DiaryPartnerField(
    partnerName: MutableState<String>,
    partnerOptions: List<String>,
    editingEntry: SexDiaryEntry?,
    newPartner: MutableState<Boolean>,
    data: AxessTracking,
    testedTogether: MutableState<Boolean?>,
    unit: MutableState<String?>,
) {
    OutlinedTextField(
        value = partnerName.value,
        onValueChange = { partnerName.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.diary_partner_hint)) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = axessInk,
            unfocusedBorderColor = axessInk,
        ),
    )
    // Quick-pick chips appear only when creating an entry, never while editing one.
    if (partnerOptions.isNotEmpty() && editingEntry == null) {
        ChipRow(modifier = Modifier.padding(top = 8.dp)) {
            partnerOptions.forEach { name ->
                AxessKitChip(
                    label = name,
                    selected = partnerName.value.normalizedPartnerName() == name.normalizedPartnerName(),
                    onClick = {
                        partnerName.value = name
                        newPartner.value = false
                        // Prefill from the latest known entry with this partner.
                        data.diary
                            .filter {
                                // Only entries for the same partner, compared after normalizing,
                                // that were not marked as new and hold a tested answer count here.
                                // The highest id counts as the latest. With no match, the current
                                // answers stay as they were.
                                it.partnerName.normalizedPartnerName() == name.normalizedPartnerName() &&
                                    !it.newPartner &&
                                    it.testedSinceTogether != null
                            }
                            .maxByOrNull { entry -> entry.id }
                            ?.let { latest ->
                                testedTogether.value = latest.testedSinceTogether
                                // The unit is stored as the enum name. An entry without a unit
                                // clears the selection.
                                unit.value = latest.relationshipUnit?.name
                            }
                    },
                    role = Role.RadioButton,
                )
            }
        }
    }
}

@Composable
private fun DiaryNewNoteChoice(newPartner: MutableState<Boolean>, testedTogether: MutableState<Boolean?>) {
    ChipRow {
        // Picking "yes" also clears the tested answer, while "no" keeps whatever is already set.
        AxessKitChip(
            label = stringResource(R.string.diary_new_yes),
            selected = newPartner.value,
            onClick = {
                newPartner.value = true
                testedTogether.value = null
            },
            role = Role.RadioButton,
        )
        AxessKitChip(
            label = stringResource(R.string.diary_new_no),
            selected = !newPartner.value,
            onClick = { newPartner.value = false },
            role = Role.RadioButton,
        )
    }
    if (newPartner.value) {
        BodyText(
            stringResource(R.string.diary_new_note),
            modifier = Modifier.padding(top = 8.dp),
            size = 14,
        )
    }
}

@Composable
private fun DiaryUnitChoice(unit: MutableState<String?>) {
    ChipRow {
        // The selection is kept as the enum name, so each chip matches by name.
        listOf(
            RelationshipUnit.WEEKS to R.string.diary_weeks,
            RelationshipUnit.MONTHS to R.string.diary_months,
            RelationshipUnit.YEARS to R.string.diary_years,
        ).forEach { (item, label) ->
            AxessKitChip(
                label = stringResource(label),
                selected = unit.value == item.name,
                onClick = { unit.value = item.name },
                role = Role.RadioButton,
            )
        }
    }
}
