package com.welrarix.axess.feature.track

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDiary
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.RelationshipUnit
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.ui.theme.axessUrgent
import java.time.LocalDate

private fun newBooleanState() = mutableStateOf(false)

private fun readBooleanState(state: MutableState<Boolean>) = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Builds an entry from the current form state.
private fun diaryEntryDraft(
    entry: SexDiaryEntry?,
    whenMillis: MutableState<Long>,
    timeOfDay: MutableState<String>,
    who: MutableState<String>,
    someoneNew: MutableState<Boolean>,
    condom: MutableState<Boolean>,
    notes: MutableState<String>,
    length: MutableState<String?>,
    bothTested: MutableState<Boolean?>,
): SexDiaryEntry =
    SexDiaryEntry(
        id = entry?.id ?: System.currentTimeMillis(),
        timestampMillis = readWhenMillis(whenMillis),
        time = readTimeOfDay(timeOfDay),
        who = readWho(who),
        someoneNew = readSomeoneNew(someoneNew),
        withCondom = readCondom(condom),
        notes = readNotes(notes),
        relationshipDuration =
            if (readSomeoneNew(someoneNew)) {
                // A new partner clears duration, unit and the both-tested answer, so values in the
                // hidden fields are never saved.
                null
            } else {
                // Duration is kept only when the chosen unit matches the unit already stored on
                // the entry. Picking another unit, or any unit on a new entry, leaves the duration
                // null.
                readRelationshipUnitName(length)?.let { unitName ->
                    if (unitName == entry?.relationshipUnit?.name) entry?.relationshipDuration else null
                }
            },
        relationshipUnit =
            if (readSomeoneNew(someoneNew) || readRelationshipUnitName(length) == null) {
                null
            } else {
                // The name was checked for null in the condition above. valueOf throws
                // IllegalArgumentException if the name is not a RelationshipUnit constant.
                RelationshipUnit.valueOf(readRelationshipUnitName(length)!!)
            },
        bothPartnersTestedSince = if (readSomeoneNew(someoneNew)) null else readBothTested(bothTested),
        contraceptionSnapshot = entry?.contraceptionSnapshot,
    )

// --- Diary entry ----------------------------------------------------

@Composable
fun ColumnScope.diaryEntryContent(
    showTestDate: Boolean,
    remindersEnabled: Boolean,
    entry: SexDiaryEntry?,
    whenMillis: MutableState<Long>,
    timeOfDay: MutableState<String>,
    who: MutableState<String>,
    someoneNew: MutableState<Boolean>,
    condom: MutableState<Boolean>,
    notes: MutableState<String>,
    length: MutableState<String?>,
    bothTested: MutableState<Boolean?>,
    errorMessage: MutableState<String?>,
    lengthUnitLabel: String,
    howLabel: String,
    saveFailed: MutableState<Boolean>,
    model: AxessTrackingViewModel,
    nav: AxessNav,
    whenPicker: MutableState<Long>,
    today: LocalDate,
    context: Context,
    people: List<RelationshipUnit>,
    tracking: AxessTracking,
    showCondomLink: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // WHEN
        Field(stringResource(R.string.diary_when)) {
            diaryWhenField(whenPicker, today, whenMillis, timeOfDay, context)
        }
        // WHO
        Field(stringResource(R.string.diary_who)) {
            diaryWhoField(who, people, entry, someoneNew, tracking, bothTested, length)
        }
        // someone new
        Field(stringResource(R.string.diary_someone_new)) {
            someoneNewField(someoneNew, bothTested)
        }
        // how long together — hidden for a new partner
        if (!readSomeoneNew(someoneNew)) {
            Field(stringResource(R.string.diary_how_long)) { howLongField(length) }
        }
        // both tested — hidden for a new partner
        if (!readSomeoneNew(someoneNew)) {
            Field(stringResource(R.string.diary_both_tested)) {
                bothTestedField(nav, bothTested)
            }
        }
        // condom
        Field(stringResource(R.string.diary_condom_question)) {
            condomField(condom, showCondomLink, nav)
        }
        // notes
        Field(stringResource(R.string.diary_notes)) { notesField(notes) }

        // The draft is rebuilt on every recomposition so the test date below tracks the form. An
        // edited entry keeps its id, but a new entry's draft takes a fresh id from the clock each
        // time.
        val draft =
            diaryEntryDraft(
                entry,
                whenMillis,
                timeOfDay,
                who,
                someoneNew,
                condom,
                notes,
                length,
                bothTested,
            )
        // when to get tested
        if (showTestDate) {
            BodyText(
                if (remindersEnabled) {
                    stringResource(R.string.diary_will_remind, ukDate(AxessDiary.testDate(draft)))
                } else {
                    stringResource(R.string.diary_get_tested_from, ukDate(AxessDiary.testDate(draft)))
                },
                centered = true,
            )
        }

        val whenMessage = readErrorMessage(errorMessage)
        // Shown above the save button, and only while errorMessage holds text.
        if (whenMessage != null) BodyText(whenMessage, color = axessUrgent, centered = true)
        if (readBooleanState(saveFailed)) {
            BodyText(stringResource(R.string.diary_save_failed), color = axessUrgent, size = 13)
        }

        // This is formatted from the draft at composition time and handed to the save action. It
        // is also a remember key, so the click handler is rebuilt when the test date changes.
        val remindedDate = stringResource(R.string.diary_saved_remind, ukDate(AxessDiary.testDate(draft)))
        val savedNotice = stringResource(R.string.track_saved)
        val saveLabel = stringResource(R.string.track_save)
        // The remember keys include the MutableState holders, which are compared by identity
        // rather than value. Ordinary field edits don't rebuild this lambda, because the holders
        // themselves are passed to saveAction.
        AxessPrimaryCta(
            saveLabel,
            remember(
                entry,
                whenMillis,
                timeOfDay,
                who,
                someoneNew,
                condom,
                notes,
                length,
                bothTested,
                errorMessage,
                lengthUnitLabel,
                howLabel,
                saveFailed,
                model,
                remindersEnabled,
                nav,
                showTestDate,
                remindedDate,
                savedNotice,
            ) { {
                saveAction(lengthUnitLabel, howLabel, model, entry, remindersEnabled, whenMillis, timeOfDay, who, someoneNew, condom, notes, length, bothTested, errorMessage, saveFailed, nav, showTestDate, remindedDate, savedNotice)
            } },
            loading = false,
        )
        // Deleting is offered only when editing an existing entry.
        if (entry != null) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                val deletedNotice = stringResource(R.string.diary_deleted)
                val deleteLabel = stringResource(R.string.diary_delete)
                LinkText(
                    deleteLabel,
                    onClick = remember(model, entry, nav, deletedNotice) {
                        { deleteAction(model, entry, nav, deletedNotice) }
                    },
                )
            }
        }
    }
}
