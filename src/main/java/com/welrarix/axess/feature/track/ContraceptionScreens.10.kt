package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.InjectionState
import com.welrarix.axess.core.data.InjectionStatus
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessPaper

import java.time.LocalDate

// This part of the tracker screen draws the injection status row, the due and next-date
// texts, the date pickers with their save and cancel actions, and the reminder controls.
@Composable
private fun ColumnScope.InjectionTrackerContent(
    state: InjectionState?,
    states: AxessContent.InjectionStates?,
    color: Color,
    tone: AxessTone,
    date: LocalDate?,
    model: AxessTrackingViewModel,
    method: AxessContent.Method,
) {
    // The status block needs both the state and its texts. Without either, only the date field and
    // reminder controls are drawn.
    if (state != null && states != null) {
        val statuses = listOf(
            InjectionStatus.STARTED,
            InjectionStatus.FINE,
            InjectionStatus.DUE,
            InjectionStatus.LATE,
        )
        // The chip row has no SOON step, so SOON lights the DUE chip. A status outside these four
        // gives index -1, and then no chip is highlighted.
        val current = if (state.status == InjectionStatus.SOON) InjectionStatus.DUE else state.status
        val currentIndex = statuses.indexOf(current)
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            statuses.forEachIndexed { index, status ->
                val active = index == currentIndex
                val label = states.of(status).label
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .alpha(if (active) 1f else 0.6f)
                        .clip(CircleShape)
                        .background(if (active) axessPaper else Color.Transparent)
                        .border(axessBorderWidth, if (active) axessInk else color, CircleShape)
                        .padding(vertical = 2.dp)
                        .semantics(mergeDescendants = false) {
                            statusSemantics(active, label, this)
                        },
                    color = if (active) axessInk else color,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The title and text use the real status, so SOON keeps its own wording even though the
        // row shows DUE.
        val view = states.of(state.status)
        val title =
            if (state.status == InjectionStatus.SOON) {
                // SOON replaces the stored title with a day count, passed as an Int to the format
                // argument.
                stringResource(R.string.injection_due_in, state.daysToDue.toInt())
            } else {
                view.title
            }
        Text(
            text = title,
            color = color,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        BodyText(view.text, Modifier.padding(top = 4.dp), color)
        // LATE drops the next-date line. The spacer gives the same 16dp gap that the line's bottom
        // padding would.
        if (state.status != InjectionStatus.LATE) {
            BodyText(
                stringResource(R.string.injection_next_from, state.due.ukDate(), state.coverEnds.ukDate()),
                Modifier.padding(top = 4.dp, bottom = 16.dp),
                color,
                secondary = true,
            )
        } else {
            Spacer(Modifier.size(16.dp))
        }
    }
    val askPermission = rememberAskNotificationPermission()
    // Date of a further injection, entered in its own date field below the one above.
    val newDate = rememberSaveable { mutableStateOf<String?>(null) }
    // The dialog flag uses plain remember, so it does not survive activity recreation, while the
    // typed date does.
    val reminderDialogShown = remember { mutableStateOf(false) }
    // Remembering the lambda keeps one instance across recompositions, so the date handler
    // receives the same callback each time.
    val showReminderDialog = remember { { shown: Boolean -> reminderDialogShown.value = shown } }
    // The INK tone gets a paper backdrop and 8dp inset behind the date field. Other tones draw it
    // bare.
    val editDateClip = if (tone == AxessTone.INK) axessPaper else Color.Transparent
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(editDateClip)
            .padding(if (tone == AxessTone.INK) 8.dp else 0.dp),
    ) {
        // One DateField control; the LABEL carries the only wording difference.
        DateField(
            label = if (date == null) method.text("dateLabel") else stringResource(R.string.injection_edit_date),
            date = date,
            setDate = { picked ->
                onDateChosen(model, showReminderDialog, askPermission, picked)
            },
            pastOnly = false,
        )
    }
    // The controls for a further injection appear only once a first date exists.
    if (date != null) {
        // Read the restored typed date through from the shared
        // saveable state.
        val typedDate = newDate.value
        // The typed date is kept as a string so rememberSaveable can store it. LocalDate.parse
        // reads ISO-8601 (yyyy-MM-dd) and throws on any other form.
        val chosenDate = typedDate?.let { LocalDate.parse(it) }
        // A null value means no further injection is being entered.
        if (chosenDate != null) {
            // A new date is being entered: its field, a save action and a cancel link.
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(axessPaper)
                    .padding(8.dp),
            ) {
                DateField(
                    label = stringResource(R.string.injection_new_date),
                    date = chosenDate,
                    setDate = { picked ->
                        onNewDateChosen(newDate, picked)
                    },
                    pastOnly = false,
                )
            }
            // The save action receives the date parsed in this composition together with the state
            // it may reset.
            AxessCta(
                text = stringResource(R.string.injection_save_new),
                onClick = {
                    onSaveNewDate(model, chosenDate, askPermission, newDate, reminderDialogShown)
                },
                modifier = Modifier.padding(top = 8.dp),
                tone = CtaTone.PAPER,
                false,
            )
            LinkText(
                text = stringResource(R.string.action_cancel),
                color = color,
                onClick = { cancelEditing(newDate) },
            )
        } else {
            // No new date yet: offer to record another injection.
            AxessCta(
                text = stringResource(R.string.injection_record_another),
                onClick = { startRecordingAnother(newDate) },
                modifier = Modifier.padding(top = 8.dp),
                tone = CtaTone.PAPER,
                false,
            )
        }
    }
    val reminderNote = method.text("reminderNote")
    BodyText(reminderNote, Modifier.padding(top = 12.dp), color, size = 13)
    // The reminder note and toggle are drawn even when no injection state is available.
    ReminderToggle(Reminder.DEPO, color)
    // The dialog stays up while the flag is true, and dismissing it goes through
    // dismissReminderDialog.
    if (reminderDialogShown.value) {
        AlertDialog(
            onDismissRequest = { dismissReminderDialog(reminderDialogShown) },
            confirmButton = { ReminderDialogConfirmButton(reminderDialogShown) },
            title = { ReminderDialogTitle() },
            text = { ReminderDialogText() },
        )
    }
}
