/*
 * Draws the PrEP tracking UI: a picker for the daily or event-based regimen, a daily card with a
 * streak bar and a button to log today's pill, and an event card that shows the next due dose and
 * a button to record a sex event. The cards read a PrepStatus and dose logs that the caller has
 * already computed. They only fire callbacks, so logging and status updates happen outside this
 * file. Epoch-millisecond times are shown in the device time zone using one shared formatter.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.core.data.PrepStatus
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessSegmented
import com.welrarix.axess.designsystem.AxessStreakBar
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.ui.theme.axessTextPrimary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shows day, short month name, year and 24-hour time. Because no locale is passed, the month name
 * follows the default locale.
 */
private val prepTimeFormat = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")

@Composable
private fun PrepModePicker(mode: PrepRegimen, onPick: (PrepRegimen) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "How are you taking PrEP?",
            color = axessTextPrimary,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        // Three lists use the same order, DAILY then EVENT_BASED: one builds the labels, one finds
        // the selected index and one maps a tapped index back to a regimen. They must stay in
        // step. Any other mode gives indexOf -1.
        AxessSegmented(
            options =
            listOf(PrepRegimen.DAILY to "Every day", PrepRegimen.EVENT_BASED to "Around sex (event-based)")
                .map { it.second },
            selected = listOf(PrepRegimen.DAILY, PrepRegimen.EVENT_BASED).indexOf(mode),
            onSelect = { index -> onPick(listOf(PrepRegimen.DAILY, PrepRegimen.EVENT_BASED)[index]) },
        )
    }
}

@Composable
private fun PrepTodayCard(status: PrepStatus, logs: List<PrepDoseLog>, today: LocalDate, onTaken: () -> Unit) {
    // Passes the logs and today's epoch day to PrepPolicy.dailyRun. The run length it returns
    // drives the streak bar.
    val runDays = PrepPolicy.dailyRun(logs, today.toEpochDay())
    // A log for today's epoch day counts only if its takenToday flag is also set. A log for today
    // with the flag cleared still shows the button.
    val takenToday = logs.any { it.epochDay == today.toEpochDay() && it.takenToday }
    AxessPressCard(tone = AxessTone.LILAC) {
        Text(status.headline, color = axessTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        BodyText("You're protected after 7 days in a row.", Modifier.padding(top = 4.dp))
        // Capped at 7 to match the seven-day protection message. For example, a run of 12 draws as
        // 7.
        AxessStreakBar(runDays.coerceAtMost(7), Modifier.padding(top = 12.dp, bottom = 4.dp))
        status.advice.forEach { BodyText(it, Modifier.padding(top = 4.dp), size = 13) }
        // courseEnd is in epoch milliseconds. When it is null, no course-end line is drawn.
        status.courseEnd?.let { end ->
            val date = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()).format(prepTimeFormat)
            Text("Course end: $date", color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        }
        if (!takenToday) {
            AxessCta("I've taken today's pill", onTaken, modifier = Modifier.padding(top = 12.dp))
        } else {
            // No de-log button here; other days are changed from the calendar.
            BodyText(
                "Taken today. To add or change another day, tap that day on your calendar.",
                Modifier.padding(top = 8.dp),
                muted = true,
            )
        }
    }
}

@Composable
private fun PrepEventCard(status: PrepStatus, saved: Boolean, onRecord: () -> Unit) {
    AxessPressCard(tone = AxessTone.LILAC) {
        Text("Event-based PrEP", color = axessTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        BodyText("Two pills about 2 hours apart before sex, then one the next day.", Modifier.padding(top = 4.dp))
        status.nextDue?.let { due ->
            val formatted = Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault()).format(prepTimeFormat)
            // The label reads "Due" when the status tense is PAST, and "Next dose due" otherwise.
            val verb = if (status.tense == PrepStatus.Tense.PAST) "Due" else "Next dose due"
            Text("$verb: $formatted", color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        }
        status.advice.forEach { BodyText(it, Modifier.padding(top = 4.dp), size = 13) }
        // The label says "Saved" as soon as saved is true. The done state needs both saved and no
        // next dose pending, so while a follow-up dose is due the button reads "Saved" but is not
        // marked done.
        AxessCta(
            if (saved) "Saved" else "Record a sex event",
            onRecord,
            modifier = Modifier.padding(top = 12.dp),
            done = saved && status.nextDue == null,
        )
        BodyText(
            "Takes your sex time, dose 1 is set to 2 hours earlier.",
            Modifier.padding(top = 6.dp),
            muted = true,
            size = 12,
        )
    }
}
