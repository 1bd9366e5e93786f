package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.notifications.DiaryReminderState
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessBlush
import com.welrarix.axess.ui.theme.axessInk

@Composable
fun DiaryDueContent(
    entry: SexDiaryEntry,
    nav: AxessNav,
    model: AxessTrackingViewModel,
    weekToast: String,
    stopToast: String,
    state: State<DiaryReminderState>,
    scope: androidx.compose.foundation.layout.ColumnScope,
) {
    // Runs the body with the caller's ColumnScope as receiver, so these items lay out in the
    // caller's column.
    with(scope) {
        CardTitle(stringResource(R.string.diary_due_title, entry.partnerName))
        BodyText(
            stringResource(R.string.diary_due_text),
            modifier = Modifier.padding(top = 4.dp),
        )
        AxessPrimaryCta(
            text = stringResource(R.string.action_order_kit),
            onClick = { nav.act("kit") },
            modifier = Modifier.padding(top = 12.dp),
        )
        // Top padding separates the chips from the call-to-action above.
        ChipRow(modifier = Modifier.padding(top = 12.dp)) {
            // Snoozing is only offered while this entry's reminder is the active one.
            if (state.value.active && state.value.entryId == entry.id) {
                // The model is updated before the toast, so the message follows the action that
                // was requested.
                AxessKitChip(stringResource(R.string.diary_remind_week), false, onClick = {
                    model.snoozeDiary(entry); nav.toast(weekToast)
                }, role = Role.Button)
            }
            // Unlike snooze, stopping is always offered, even when this entry's reminder is not
            // the active one.
            AxessKitChip(stringResource(R.string.diary_dont_remind), false, onClick = {
                model.stopDiaryReminder(entry); nav.toast(stopToast)
            }, role = Role.Button)
        }
    }
}

@Composable
fun DiaryPartnerInitial(entry: SexDiaryEntry) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(axessBlush)
            .border(axessBorderWidth, axessInk, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            entry.partnerName.take(1).uppercase(),
            color = axessInk,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/** Opens the diary entry screen for the given entry. */
fun openDiaryEntry(nav: AxessNav, entry: SexDiaryEntry) {
    // Only the entry id goes into the route.
    nav.push(Routes.diaryEntry(entry.id))
}

@Composable
private fun DiaryReminderCard(state: DiaryReminderState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Called on every composition, before the card, so its remembered state keeps a stable slot.
    val requestPermission = rememberAskNotificationPermission()
    val enabled = NotificationPreferences.isEnabled(context, Reminder.STI_TEST.id)
    AxessPressCard(modifier = modifier, tone = AxessTone.WHITE) {
        diaryReminderCardContent(state, enabled, context, requestPermission, this)
    }
}
