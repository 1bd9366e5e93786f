package com.welrarix.axess.feature.track

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.DiaryReminderState
import com.welrarix.axess.designsystem.AxessSwitch
import com.welrarix.axess.ui.theme.axessInk
import java.time.Instant
import java.time.ZoneId

// This file holds part of DiaryScreens: the content of the diary reminder card,
// with its opt-in switch, its status line and the next-reminder date.

@Composable
internal fun ColumnScope.DiaryReminderCardContent(
    state: DiaryReminderState,
    enabled: Boolean,
    context: Context,
    onEnableAlertsNudge: () -> Unit,
) {
    // The whole row toggles the opt-in; turning it on also calls onEnableAlertsNudge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = state.optedIn,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = { nextOn ->
                    DiaryReminderManager.setOptedIn(context, nextOn)
                    if (nextOn) {
                        // Only turning it on nudges; turning it off just saves.
                        onEnableAlertsNudge()
                    }
                },
            )
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            stringResource(R.string.diary_reminder_card_toggle),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (enabled) axessInk else axessInk.copy(alpha = 0.4f),
            modifier = Modifier.weight(1f),
        )
        // The switch gets no handler, so the row's toggleable is the only place that changes the
        // opt-in and the row is the single Switch target.
        AxessSwitch(checked = state.optedIn, onCheckedChange = null, enabled = enabled)
    }
    BodyText(
        stringResource(if (enabled) R.string.diary_reminder_private else R.string.diary_reminder_off_profile),
        size = 13,
    )
    // Copied to a local so the null check smart-casts it for the comparison below.
    val due = state.dueMillis
    // Shown only for a future reminder; a null, past or exactly-now due time hides the line.
    if (state.optedIn && state.active && due != null && due > System.currentTimeMillis()) {
        // Uses the device time zone, so a reminder due at 23:30 UTC shows the next day's date on a
        // UTC+1 device.
        val dueDate = Instant.ofEpochMilli(due)
            .atZone(ZoneId.systemDefault()).toLocalDate()
        BodyText(
            stringResource(R.string.diary_next_reminder, ukDate(dueDate)),
            modifier = Modifier.padding(top = 4.dp),
            size = 14,
            muted = true,
        )
    }
}
