/*
 * Compose pieces for a PrEP tracking screen: a row that shows one dose log with edit and delete
 * callbacks, a clickable daily reminder time that opens a 24-hour time picker, and a timestamp
 * field that opens a date dialog followed by a time dialog. None of them hold state of their own;
 * the chosen values go back only through the callbacks. Times are shown and picked in the device's
 * default zone, using the two shared formats below.
 */
package com.welrarix.axess.feature.track

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.ui.theme.axessPurple
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The date-only pattern is used for a log's day heading, and the date-and-time pattern for
 * epoch-millisecond timestamps.
 */
private val prepDateFormat = DateTimeFormatter.ofPattern("EEE d MMM yyyy")
internal val prepTimeFormat = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")

@androidx.compose.runtime.Composable
private fun PrepLogRow(log: PrepDoseLog, onEdit: () -> Unit, onDelete: () -> Unit) {
    Surface {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The epoch day counts days since 1970-01-01 and becomes a local date with no zone
                // conversion.
                Text(
                    LocalDate.ofEpochDay(log.epochDay).format(prepDateFormat),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "${log.regimen.label} \u00b7 ${if (log.takenToday) "tablet recorded" else "tablet not recorded"}",
                    fontSize = 12.sp
                )
                // Only non-null timestamps are shown, always in this order, so an entry shows
                // between zero and three time lines.
                listOf(
                    "Dose" to log.doseTakenAt,
                    "Loading" to log.loadingDoseAt,
                    "Last sex" to log.lastSexAt
                ).forEach { (label, at) ->
                    if (at != null) {
                        Text(
                            "$label: ${Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(prepTimeFormat)}",
                            fontSize = 12.sp
                        )
                    }
                }
                // Event-based entries without a loading dose cannot be checked for a complete course
                if (log.regimen == PrepRegimen.EVENT_BASED && log.loadingDoseAt == null) {
                    Text("Legacy / untimed entry: cannot confirm course completion.", fontSize = 12.sp)
                }
                Text("Edit", Modifier.clickable(onClick = onEdit), color = axessPurple)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun PrepReminderTime(minute: Int, onChange: (Int) -> Unit) {
    val context = LocalContext.current
    // The minute value counts minutes after midnight, so 495 splits into 8 and 15 and shows as
    // 08:15.
    val label = "Daily reminder time: %02d:%02d".format(minute / 60, minute % 60)
    // The key includes minute and onChange, so the lambda is rebuilt when either changes and the
    // dialog opens at the current time.
    val showPicker = androidx.compose.runtime.remember(context, minute, onChange) {
        {
            // The picker's hour and minute are joined back into minutes after midnight, so 8:15
            // gives 495; the true flag selects 24-hour mode.
            TimePickerDialog(context, { _, hour, min -> onChange(hour * 60 + min) }, minute / 60, minute % 60, true).show()
        }
    }
    Text(
        text = label,
        modifier = Modifier.clickable(onClick = showPicker),
        color = axessPurple
    )
}

// Picks a date and then a time, limited to [minAt, maxAt]
@androidx.compose.runtime.Composable
private fun PrepTimestampField(label: String, value: Long, minAt: Long, maxAt: Long, onChange: (Long) -> Unit) {
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    val text = "$label: ${Instant.ofEpochMilli(value).atZone(zone).format(prepTimeFormat)}"
    // The key includes value, both bounds, zone and callback, so the picker always opens with the
    // current inputs.
    val showPicker = androidx.compose.runtime.remember(value, minAt, maxAt, zone, context, onChange) {
        {
            // The value is clamped into the range first, so the dialog starts on an allowed date
            // even when the stored value lies outside it.
            val base = Instant.ofEpochMilli(value.coerceIn(minAt, maxAt)).atZone(zone)
            // DatePickerDialog months start at zero, hence monthValue - 1 here and month + 1
            // below. The time dialog opens only after a date is set.
            DatePickerDialog(context, { _, year, month, day ->
                TimePickerDialog(context, { _, hour, min ->
                    onChange(LocalDate.of(year, month + 1, day).atTime(hour, min).atZone(zone).toInstant().toEpochMilli())
                }, base.hour, base.minute, true).show()
            }, base.year, base.monthValue - 1, base.dayOfMonth).apply {
                // minDate and maxDate take epoch milliseconds and limit which days can be
                // selected.
                datePicker.minDate = minAt
                datePicker.maxDate = maxAt
            }.show()
        }
    }
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = showPicker),
        color = axessPurple
    )
}
