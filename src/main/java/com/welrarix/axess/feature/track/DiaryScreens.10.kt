package com.welrarix.axess.feature.track

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.LastStiTest
import com.welrarix.axess.core.data.StiTestPlace
import com.welrarix.axess.core.data.StiTestType
import com.welrarix.axess.core.notifications.DiaryReminderState
import com.welrarix.axess.designsystem.AxessKitChip
import java.time.LocalDate

// Pre-fills the editor from the saved test (or today when there is none) and shows it.
internal fun applyLastTest(
    test: LastStiTest?,
    today: LocalDate,
    date: MutableState<Long>,
    place: MutableState<String?>,
    type: MutableState<String?>,
    editorVisible: MutableState<Boolean>,
) {
    // With no saved test the date starts at today, and place and type start as null (no chip
    // selected).
    writeEpochDay(date, (test?.epochDay ?: today.toEpochDay()))
    writePlaceName(place, test?.where?.name)
    writeTypeName(type, test?.type?.name)
    setEditorVisible(editorVisible, true)
}

internal fun openKit(nav: AxessNav) {
    nav.act("kit")
}

@Composable
internal fun WhereChipRow(place: MutableState<String?>) {
    ChipRow {
        WhereChoices(place)
    }
}

internal fun setEpochDayIfPresent(date: MutableState<Long>, parsed: LocalDate?) {
    // A null parse leaves the current date unchanged.
    if (parsed != null) writeEpochDay(date, parsed.toEpochDay())
}

@Composable
internal fun WhereChoices(place: MutableState<String?>) {
    // State holds the enum's name rather than the enum, so the editor works on plain strings and
    // saveLastTest maps them back.
    val choices = listOf(
        StiTestPlace.CLINIC to R.string.test_where_clinic,
        StiTestPlace.HOME_KIT to R.string.test_where_home,
    )
    choices.forEach { (value, labelRes) ->
        val selected = readPlaceName(place) == value.name
        AxessKitChip(
            label = stringResource(labelRes),
            selected = selected,
            onClick = remember(place, value) {
                {
                    // Re-read the state at click time instead of using `selected`, because this
                    // lambda is remembered per (place, value) and would otherwise keep a stale
                    // selection. Tapping the chosen chip clears the choice to null.
                    writePlaceName(place, if (readPlaceName(place) == value.name) null else value.name)
                }
            },
            role = Role.RadioButton,
        )
    }
}

@Composable
internal fun TypeChipRow(type: MutableState<String?>) {
    ChipRow {
        TypeChoices(type)
    }
}

@Composable
internal fun TypeChoices(type: MutableState<String?>) {
    val choices = listOf(
        StiTestType.BLOOD to R.string.test_type_blood,
        StiTestType.SWAB to R.string.test_type_swab,
        StiTestType.BOTH to R.string.test_type_both,
    )
    choices.forEach { (value, labelRes) ->
        val selected = readTypeName(type) == value.name
        AxessKitChip(
            label = stringResource(labelRes),
            selected = selected,
            onClick = remember(type, value) {
                {
                    // Same toggle as the place chips: read live state, and a second tap on the
                    // chosen type clears it to null.
                    writeTypeName(type, if (readTypeName(type) == value.name) null else value.name)
                }
            },
            role = Role.RadioButton,
        )
    }
}

internal fun saveLastTest(
    model: AxessTrackingViewModel,
    nav: AxessNav,
    savedMsg: String,
    date: MutableState<Long>,
    place: MutableState<String?>,
    type: MutableState<String?>,
    editorVisible: MutableState<Boolean>,
) {
    // valueOf throws on a name that is not a constant. The chips only ever store `value.name` or
    // null, and null stays null here.
    val saved = LastStiTest(
        epochDay = readEpochDay(date),
        where = readPlaceName(place)?.let(StiTestPlace::valueOf),
        type = readTypeName(type)?.let(StiTestType::valueOf),
    )
    model.setLastTest(saved)
    setEditorVisible(editorVisible, false)
    nav.toast(savedMsg)
}

internal fun hideLastTestEditor(editorVisible: MutableState<Boolean>) {
    setEditorVisible(editorVisible, false)
}

internal fun clearLastTest(
    model: AxessTrackingViewModel,
    editorVisible: MutableState<Boolean>,
) {
    // Unlike saveLastTest, this closes the editor without showing a toast.
    model.setLastTest(null)
    setEditorVisible(editorVisible, false)
}

private fun readDiaryTracking(state: State<AxessTracking>): AxessTracking = state.value

private fun readReminderState(state: State<DiaryReminderState>): DiaryReminderState = state.value

private fun readEntryTracking(state: State<AxessTracking>): AxessTracking = state.value

private fun setEntryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEntryNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEntrySymptoms(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEntryFlag(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun setEntryMood(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setEntryDetail(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readLastTestTracking(state: State<AxessTracking>): AxessTracking = state.value

private fun writePlaceName(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeTypeName(state: MutableState<String?>, value: String?) {
    state.value = value
}
