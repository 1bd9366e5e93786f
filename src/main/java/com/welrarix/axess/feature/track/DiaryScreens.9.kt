package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.LastStiTest
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPrimaryCta
import java.time.LocalDate

// Initial values of the remembered edit state of the last STI test card.
internal fun editingState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * With no saved test, the form starts at today's epoch day.
 */
internal fun testDateState(test: LastStiTest?): MutableState<Long> =
    mutableStateOf(test?.epochDay ?: LocalDate.now().toEpochDay())

/**
 * Stores the enum constant's name rather than the constant, and is null when there is no test.
 */
internal fun testPlaceState(test: LastStiTest?): MutableState<String?> = mutableStateOf(test?.where?.name)

internal fun testKindState(test: LastStiTest?): MutableState<String?> = mutableStateOf(test?.type?.name)

// Body of the last STI test card: shows the last test, or edits it while [editing] is set.
@Suppress("MagicNumber")
@Composable
internal fun ColumnScope.LastTestCardContent(
    test: LastStiTest?,
    today: LocalDate?,
    editing: MutableState<Boolean>,
    dateState: MutableState<Long>,
    placeState: MutableState<String?>,
    kindState: MutableState<String?>,
    nav: AxessNav?,
    vm: AxessTrackingViewModel?,
    dateLocale: String?,
) {
    CardTitle(stringResource(R.string.test_title))
    // The edit states are passed in from outside, so their values persist when the card switches
    // between view and form.
    if (!editing.value) {
        if (test != null) {
            BodyText(
                lastTestLine(test),
                modifier = Modifier.padding(top = 4.dp),
                bold = true,
            )
            // today must be non-null whenever a saved test is shown outside editing, or this
            // throws; the same holds for the kit chip below.
            if (test.isDue(today!!)) {
                BodyText(
                    stringResource(R.string.test_over_3_months),
                    fontSize = 14,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        } else {
            BodyText(
                stringResource(R.string.test_empty),
                fontSize = 14,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        ChipRow(modifier = Modifier.padding(top = 12.dp)) {
            AxessKitChip(
                stringResource(if (test != null) R.string.track_change else R.string.test_add),
                selected = false,
                onClick =
                    remember(dateState, test, today, placeState, kindState, editing) {
                        { saveLastTest(test, today, dateState, placeState, kindState, editing) }
                    },
                role = Role.Button,
            )
            // The kit chip appears only when the overdue notice above does, since both use the
            // same isDue check.
            if (test != null && test.isDue(today!!)) {
                AxessKitChip(
                    stringResource(R.string.action_order_kit),
                    selected = false,
                    onClick = remember(nav) { { openKitOrder(nav) } },
                    role = Role.Button,
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The date is held as an epoch day and converted back here, so day 0 is 1970-01-01;
            // future days cannot be picked.
            DateField(
                label = stringResource(R.string.diary_when),
                value = LocalDate.ofEpochDay(dateState.value),
                onValueChange = remember(dateState) { { date: LocalDate -> onDateChanged(dateState, date) } },
                futureAllowed = false,
            )
            Field(stringResource(R.string.test_where)) {
                testPlaceContent(
                    placeState = placeState,
                )
            }
            Field(stringResource(R.string.test_kind)) {
                testKindContent(
                    kindState = kindState,
                )
            }
            AxessPrimaryCta(
                text = stringResource(R.string.track_save),
                onClick =
                    remember(vm, dateState, placeState, kindState, editing, nav, dateLocale) {
                        { onSaveTest(vm, nav, dateLocale, dateState, placeState, kindState, editing) }
                    },
                enabled = false,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                LinkText(
                    stringResource(R.string.track_cancel),
                    onClick = remember(editing) { { cancelEdit(editing) } },
                )
                // Removal is offered only for an existing test; when adding a first test, only
                // cancel is shown.
                if (test != null) {
                    LinkText(
                        stringResource(R.string.test_remove),
                        onClick = remember(vm, editing) { { removeTest(vm, editing) } },
                    )
                }
            }
        }
    }
}
