package com.welrarix.axess.feature.track

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import java.time.LocalDate
import java.time.LocalTime

// Date and time row of the diary entry, followed by the "why the time" hint.
@Composable
private fun diaryEntryTimeRow(
    showWhy: MutableState<Boolean>,
    localDate: LocalDate,
    selectedDateState: MutableState<LocalDate>,
    timeTextState: MutableState<String>,
    context: Context,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val dateLabel = stringResource(R.string.diary_date)
        DateField(
            label = dateLabel,
            value = localDate,
            onValueChange = remember(selectedDateState) { { date: LocalDate -> selectedDateState.value = date } },
            modifier = Modifier,
            false,
            false,
        )

        val timeLabel = stringResource(R.string.diary_time)
        val openTimePicker = remember(timeTextState, context) {
            {
                val now = LocalTime.now()
                // The picker always opens at the current clock time, not at a time already chosen.
                // The listener stores a zero-padded 24-hour string, so 9:05 becomes "09:05".
                TimePickerDialog(
                    context,
                    { _, hour, minute -> timeTextState.value = "%02d:%02d".format(hour, minute) },
                    now.hour,
                    now.minute,
                    true,
                ).show()
            }
        }
        // Screen readers hear the label alone while no time is set, and the label plus the value
        // once one is, e.g. "<label> 09:05".
        val timeSemanticsLabel: SemanticsPropertyReceiver.() -> Unit = remember(timeLabel, timeTextState) {
            {
                contentDescription =
                    if (timeTextState.value.isBlank()) timeLabel else "$timeLabel ${timeTextState.value}"
            }
        }

        // The minimum height of 44 dp keeps the time chip tappable even when its text is small.
        Box(
            modifier = Modifier
                .clickable(role = Role.Button, onClick = openTimePicker)
                .semantics(properties = timeSemanticsLabel)
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A blank string, including whitespace only, means no time is chosen and shows the
            // "choose time" chip instead of the value.
            if (timeTextState.value.isBlank()) {
                Text(
                    text = stringResource(R.string.diary_choose_time),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(axessPaper)
                        .border(axessBorderWidth, axessInk, CircleShape)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = axessInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text(
                    text = timeTextState.value,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x1F767680))
                        .padding(horizontal = 11.dp, vertical = 6.dp),
                    color = Color.Black,
                    fontSize = 16.sp,
                )
            }
        }
        // The clear button exists only while a time is set. Clearing writes "", which brings back
        // the "choose time" chip.
        if (timeTextState.value.isNotBlank()) {
            val removeTimeLabel = stringResource(R.string.diary_remove_time)
            val closeAction = remember(timeTextState) { { timeTextState.value = "" } }
            val clearSemantics: SemanticsPropertyReceiver.() -> Unit = remember(removeTimeLabel) {
                { contentDescription = removeTimeLabel }
            }
            // At 44 dp, the clear target keeps the minimum touch size even though the icon is only
            // 20 dp.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(role = Role.Button, onClick = closeAction)
                    .semantics(properties = clearSemantics),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the enclosing Box already carries the "remove
                // time" label, so it is announced once.
                Icon(
                    imageVector = Icons.Filled.Cancel,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = axessMutedInk,
                )
            }
        }
    }
    // Tapping anywhere on this row toggles the answer shown below it.
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .clickable(role = Role.Button, onClick = remember(showWhy) { { showWhy.value = !showWhy.value } })
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative. The text beside it gives the row its spoken label.
        Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = axessInk)
        Text(
            stringResource(R.string.diary_why_time),
            modifier = Modifier.padding(start = 6.dp),
            color = axessInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    if (showWhy.value) InfoBox(stringResource(R.string.diary_why_time_answer))
}
