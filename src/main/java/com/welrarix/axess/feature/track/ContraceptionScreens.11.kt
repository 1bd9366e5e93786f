package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessDates
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.ui.theme.axessInk

import java.time.LocalDate

/**
 * The fitted date of a long-acting method, and the date it should be changed by, with the change-by
 * reminder and a late / soon notice once a change-by date is set.
 */
@Composable
private fun FittedAndChangeBy(
    method: AxessMethod,
    m: AxessContent.Method,
    t: AxessTracking,
) {
    val model = LocalAxessTracking.current
    AxessPressCard(Modifier.padding(bottom = 12.dp), AxessTone.WHITE) {
        // The fitted date cannot be set in the future. The change-by field below keeps the default
        // and accepts future dates.
        DateField(
            m.text("fittedLabel"),
            t.dates[AxessDates.fitted(method)],
            { model.setDate(AxessDates.fitted(method), it) },
            allowFuture = false,
        )
        m.texts["fittedNote"]?.let { note ->
            BodyText(note, Modifier.padding(top = 8.dp), size = 13)
        }
    }
    AxessPressCard(tone = AxessTone.LILAC) {
        // Read once so the date field and the late or soon notice show the same value.
        val changeBy = t.dates[AxessDates.changeBy(method)]
        DateField(
            m.text("changeByLabel"),
            changeBy,
            { model.setDate(AxessDates.changeBy(method), it) },
        )
        BodyText(m.text("changeBy"), Modifier.padding(top = 12.dp), size = 13)
        // Only methods with an entry in changeByReminders get a toggle.
        TrackerReminderPlan.changeByReminders[method]?.let { reminder ->
            ReminderToggle(reminder, axessInk)
        }
        // With no change-by date set, no status is worked out and no notice is shown.
        if (changeBy != null) {
            // Warn once the change-by date has passed or is close.
            when (MethodChange.status(changeBy, LocalDate.now())) {
                MethodChange.Status.LATE -> BodyText(
                    stringResource(R.string.method_change_late),
                    Modifier.padding(top = 6.dp),
                    size = 14,
                    bold = true,
                )
                MethodChange.Status.SOON -> BodyText(
                    stringResource(R.string.method_change_soon),
                    Modifier.padding(top = 6.dp),
                    size = 14,
                    bold = true,
                )
                // FINE adds no text, so the card ends after the reminder.
                MethodChange.Status.FINE -> {}
            }
        }
    }
}
