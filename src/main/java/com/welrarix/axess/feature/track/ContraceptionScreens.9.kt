package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.InjectionState
import com.welrarix.axess.core.data.InjectionStatus
import com.welrarix.axess.core.data.injectionStatus
import com.welrarix.axess.core.data.patchRingNext
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPill
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessSurface

import java.time.LocalDate

// ---------------------------------------------------------------------------
//  Pill — the 12h/3h hourly tracker.
// ---------------------------------------------------------------------------
@Composable
private fun PillTracker(method: AxessContent.Method, plan: AxessPlan) {
    val model = LocalAxessTracking.current
    val tracking by model.state.collectAsStateWithLifecycle()
    val last = tracking.dates[plan.id]
    val next12 = nextTakeAfter(last, 12)
    val next3 = nextTakeAfter(last, 3)
    // The missed warning only appears for plans that open a countdown, and it uses the selected
    // pill window (12 or 3 hours).
    val missed = plan.opensCountdown && isPillMissed(last, tracking.miniPillHours)
    AxessPressCard(tone = if (missed) AxessTone.PETAL else AxessTone.LILAC, onClick = null) {
        DateField(
            state = method.text("dateLabel"),
            value = last,
            onChange = { model.setDate(plan.id, it) },
        )
        // Pill type selector.
        BodyText(
            method.text("typeLabel"),
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            weight = FontWeight.SemiBold,
        )
        // The selection comes from tracking.miniPillHours, so a stored value other than 12 or 3
        // leaves neither chip selected.
        ChipRow {
            AxessKitChip(
                label = method.text("hours12"),
                selected = tracking.miniPillHours == 12,
                onClick = { model.setMiniPillHours(12) },
                role = Role.RadioButton,
            )
            AxessKitChip(
                label = method.text("hours3"),
                selected = tracking.miniPillHours == 3,
                onClick = { model.setMiniPillHours(3) },
                role = Role.RadioButton,
            )
        }
        // When a pill is missed, the warning replaces both next-take lines rather than appearing
        // beside them.
        if (missed) {
            BodyText(method.text("missedNow"), modifier = Modifier.padding(top = 10.dp))
        } else {
            // The 12-hour line is skipped when nextTakeAfter returns null for that window.
            if (next12 != null) DateLine(method.text("next12"), next12)
            DateLine(method.text("next3"), next3)
        }
        BodyText(method.text("trackerNote"), modifier = Modifier.padding(top = 12.dp))
        val reminder = TrackerReminderPlan.reminderForDate(plan.id)
        if (reminder != null) {
            ReminderToggle(reminder, color = axessInk)
        }
    }
}

// ---------------------------------------------------------------------------
//  Patch / ring — a date anchor plus, for the patch, which patch is on.
// ---------------------------------------------------------------------------
@Composable
private fun PatchRingTracker(method: AxessMethod, content: AxessContent.Method, tracking: AxessTracking) {
    val model = LocalAxessTracking.current
    val anchor = tracking.dates[method.id]
    val next = patchRingNext(method, anchor, tracking.patchNumber)

    AxessPressCard(tone = AxessTone.LILAC) {
        DateField(
            state = content.text("dateLabel"),
            value = anchor,
            onChange = { model.setDate(method.id, it) },
        )
        // The which-patch selector only applies to the patch method, even though the ring shares
        // this tracker.
        if (method == AxessMethod.PATCH) {
            Text(
                content.text("whichLabel"),
                modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
                color = axessInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            ChipRow {
                // The list index is zero-based and patch numbers start at 1, so index 0 maps to
                // patch 1 and index 2 to patch 3.
                listOf(R.string.patch_first, R.string.patch_second, R.string.patch_third)
                    .forEachIndexed { index, res ->
                        AxessKitChip(
                            label = stringResource(res),
                            selected = tracking.patchNumber == index + 1,
                            onClick = { model.setPatchNumber(index + 1) },
                            role = Role.RadioButton,
                        )
                    }
            }
        }
        // The removal line only shows when patchRingNext gives an off date, and both lines are
        // hidden when it returns null.
        next?.off?.let { DateLine(content.text("offLabel"), it) }
        next?.let { DateLine(content.text("nextLabel"), it.next) }
        BodyText(content.text("trackerNote"), modifier = Modifier.padding(top = 12.dp), size = 13)
        val reminder = TrackerReminderPlan.reminderForDate(method.id)
        if (reminder != null) {
            ReminderToggle(reminder, color = axessInk)
        }
    }
}

// ---------------------------------------------------------------------------
//  Injection — last date, due status and next date.
// ---------------------------------------------------------------------------
@Composable
private fun InjectionTracker(method: AxessContent.Method, tracking: AxessTracking) {
    val model = LocalAxessTracking.current
    // The injection date is read and written under the fixed key "injection", not under method.id.
    val last = tracking.dates["injection"]
    // The status is worked out against today's date when this composes, and it stays null until a
    // date is entered.
    val state: InjectionState? = last?.let { injectionStatus(it, LocalDate.now()) }
    val states = method.states
    // Null means no date has been entered yet. The else branch covers the only remaining status,
    // OVERDUE.
    val tone = when (state?.status) {
        InjectionStatus.DUE -> AxessTone.INK
        InjectionStatus.ON_TIME, InjectionStatus.EARLY -> AxessTone.PETAL
        null -> AxessTone.LILAC
        else -> AxessTone.ROSE
    }
    // The pill text and the reminder toggle use this colour so they stay readable on whichever
    // tone the card takes.
    val contentColor = tone.content
    AxessPressCard(tone = tone) {
        DateField(
            state = method.text("dateLabel"),
            value = last,
            onChange = { model.setDate("injection", it) },
        )
        if (state != null) {
            AxessPill(
                when (state.status) {
                    InjectionStatus.OVERDUE -> states.overdue
                    InjectionStatus.DUE -> states.due
                    InjectionStatus.EARLY -> states.early
                    InjectionStatus.ON_TIME -> states.onTime
                },
                containerColor = axessSurface,
                contentColor = contentColor,
                modifier = Modifier.padding(top = 10.dp),
            )
            DateLine(method.text("nextLabel"), state.next)
            state.difference?.let { DateLine(states.difference, it) }
            BodyText(method.text("followUp"), modifier = Modifier.padding(top = 10.dp))
        }
        BodyText(method.text("trackerNote"), modifier = Modifier.padding(top = 8.dp))
        val reminder = TrackerReminderPlan.reminderForDate(method.id)
        if (reminder != null) {
            ReminderToggle(reminder, color = contentColor)
        }
    }
}
