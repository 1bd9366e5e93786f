/*
 * Renders and manages the PrEP tracker form: each change handler writes one Compose state holder
 * and, only when the value really differs, tells the view model's save feedback that the form
 * changed. onSaveClicked reads all those holders at once and folds them into one PrepDoseLog for
 * the selected day, keeping only fields that match the chosen regimen. After model.save invokes
 * its callback, the one-shot custom-start and pending-sync flags are cleared. ReminderPlanSection
 * lists the saved reminder plan inside a lazy list item, formatted in the given zone.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.core.data.PrepReminderPlanItem
import com.welrarix.axess.designsystem.AxessSection
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Day has no leading zero, month is abbreviated and time uses a 24-hour clock; month names follow
 * the default locale.
 */
private val prepTimeFormat = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")

private fun epochDayOf(log: PrepDoseLog): Long = log.epochDay

/**
 * All handlers below share one rule: setting a holder to its current value is a no-op, so
 * re-selecting an option never marks the form dirty.
 */
private fun onTakenChanged(
    model: PrepTrackerViewModel,
    taken: MutableState<Boolean>,
    value: Boolean
) {
    if (taken.value != value) {
        model.saveFeedback.formChanged()
        taken.value = value
    }
}

private fun onStartedAtChanged(
    model: PrepTrackerViewModel,
    startedAt: MutableLongState,
    value: Long
) {
    if (startedAt.longValue != value) {
        model.saveFeedback.formChanged()
        startedAt.longValue = value
    }
}

private fun onDosesPerDayChanged(
    model: PrepTrackerViewModel,
    dosesPerDay: MutableIntState,
    value: Int
) {
    if (dosesPerDay.intValue != value) {
        model.saveFeedback.formChanged()
        dosesPerDay.intValue = value
    }
}

private fun onRemindersChanged(
    model: PrepTrackerViewModel,
    dailyReminders: MutableState<Boolean>,
    value: Boolean
) {
    if (dailyReminders.value != value) {
        model.saveFeedback.formChanged()
        dailyReminders.value = value
    }
}

private fun onDailyCustomChanged(
    model: PrepTrackerViewModel,
    dailyCustom: MutableState<Boolean>,
    value: Boolean
) {
    if (dailyCustom.value != value) {
        model.saveFeedback.formChanged()
        dailyCustom.value = value
    }
}

private fun onEventFlagChanged(
    model: PrepTrackerViewModel,
    eventFlag: MutableState<Boolean>,
    value: Boolean
) {
    if (eventFlag.value != value) {
        model.saveFeedback.formChanged()
        eventFlag.value = value
    }
}

private fun onEventStartChanged(
    model: PrepTrackerViewModel,
    eventStart: MutableLongState,
    value: Long
) {
    if (eventStart.longValue != value) {
        model.saveFeedback.formChanged()
        eventStart.longValue = value
    }
}

private fun onEventEndFlagChanged(
    model: PrepTrackerViewModel,
    eventEndFlag: MutableState<Boolean>,
    value: Boolean
) {
    if (eventEndFlag.value != value) {
        model.saveFeedback.formChanged()
        eventEndFlag.value = value
    }
}

private fun onEventEndChanged(
    model: PrepTrackerViewModel,
    eventEnd: MutableLongState,
    value: Long
) {
    if (eventEnd.longValue != value) {
        model.saveFeedback.formChanged()
        eventEnd.longValue = value
    }
}

private fun onPendingChanged(
    model: PrepTrackerViewModel,
    pendingSync: MutableState<Boolean>,
    value: Boolean
) {
    if (pendingSync.value != value) {
        model.saveFeedback.formChanged()
        pendingSync.value = value
    }
}

/**
 * Unlike the other handlers, onConfirmed runs on every true value, even when confirmed was already
 * true and no change was reported.
 */
private fun onConfirmedChanged(
    model: PrepTrackerViewModel,
    confirmed: MutableState<Boolean>,
    value: Boolean,
    onConfirmed: () -> Unit
) {
    if (confirmed.value != value) {
        model.saveFeedback.formChanged()
        confirmed.value = value
    }
    // Sits outside the change check, so a repeated true still fires onConfirmed.
    if (value) onConfirmed()
}

private fun onRatingChanged(
    model: PrepTrackerViewModel,
    rating: MutableIntState,
    value: Int
) {
    if (rating.intValue != value) {
        model.saveFeedback.formChanged()
        rating.intValue = value
    }
}

/**
 * Builds the log from the current holder values at call time; nothing is validated here, so
 * out-of-range ratings or dose counts pass straight to model.save.
 */
private fun onSaveClicked(
    recentLogs: List<PrepDoseLog>,
    model: PrepTrackerViewModel,
    nowEpochMillis: Long,
    cutoffDay: MutableLongState,
    regimen: MutableState<PrepRegimen>,
    taken: MutableState<Boolean>,
    dosesPerDay: MutableIntState,
    eventFlag: MutableState<Boolean>,
    eventEndFlag: MutableState<Boolean>,
    startedAt: MutableLongState,
    eventStart: MutableLongState,
    eventEnd: MutableLongState,
    dailyCustom: MutableState<Boolean>,
    dailyReminders: MutableState<Boolean>,
    rating: MutableIntState,
    confirmed: MutableState<Boolean>,
    pendingSync: MutableState<Boolean>
) {
    // Only logs on or before the selected day count, e.g. logs for days 10 and 12 with starts 1000
    // and 2000 and a cutoff of 11 leave just [1000].
    val priorDailyStart = recentLogs
        .filter { it.epochDay <= cutoffDay.longValue }
        .mapNotNull { it.dailyStartedAt }
    // Latest daily start among logs up to the selected day, used when no new start is set.
    val effectivePriorStart = priorDailyStart.maxOrNull()
    model.save(
        PrepDoseLog(
            epochDay = cutoffDay.longValue,
            regimen = regimen.value,
            took = taken.value,
            dosesTaken = if (regimen.value == PrepRegimen.DAILY) dosesPerDay.intValue else 0,
            eventTaken = regimen.value == PrepRegimen.EVENT_BASED && eventFlag.value,
            reminderDue = regimen.value == PrepRegimen.EVENT_BASED && eventEndFlag.value,
            startedAt = if (taken.value) startedAt.longValue else null,
            eventStart = if (regimen.value == PrepRegimen.EVENT_BASED && eventFlag.value) {
                eventStart.longValue
            } else {
                null
            },
            eventEnd = if (regimen.value == PrepRegimen.EVENT_BASED && eventEndFlag.value) {
                eventEnd.longValue
            } else {
                null
            },
            dailyStartedAt = if (regimen.value == PrepRegimen.DAILY) {
                // A custom daily start stamps the save time; otherwise the prior start is reused
                // and stays null when no earlier log had one.
                if (dailyCustom.value) nowEpochMillis else effectivePriorStart
            } else {
                null
            },
            remindersOn = regimen.value == PrepRegimen.DAILY && dailyReminders.value,
            rating = rating.intValue,
            confirmed = confirmed.value
        ),
        pendingProviderSync = pendingSync.value
    ) {
        // Resetting these flags means the next daily save falls back to the prior start unless a
        // custom start is chosen again.
        dailyCustom.value = false
        pendingSync.value = false
    }
}

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.ReminderPlanSection(
    remindersOn: Boolean,
    reminderPlan: List<PrepReminderPlanItem>,
    zoneId: ZoneId
) {
    AxessCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            AxessSection("Saved reminder plan")
            Text(
                text = if (remindersOn) {
                    stringResource(R.string.tracker_checkin_limitation)
                } else {
                    "PrEP notifications are off in Profile. Saving a preference does not enable that category."
                },
                fontSize = 12.sp
            )
            val nextReminders = reminderPlan
            // With an empty plan the placeholder is shown and the forEach below draws nothing.
            if (nextReminders.isEmpty()) {
                Text(
                    text = "No upcoming reminder dates prepared.",
                    fontSize = 12.sp
                )
            }
            // Each row shows the item's instant converted to zoneId and formatted with
            // prepTimeFormat, then a middle dot and the item body.
            nextReminders.forEach { item ->
                Text(
                    text = Instant.ofEpochMilli(item.epochMillis)
                        .atZone(zoneId)
                        .format(prepTimeFormat) + " \u00b7 " + item.body,
                    fontSize = 12.sp
                )
            }
        }
    }
}
