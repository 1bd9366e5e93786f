/*
 * Small Compose building blocks: a bounded integer stepper, a day-by-day date stepper, and a card
 * row that shows one dose log with edit and delete buttons. Dates are held as epoch days and shown
 * with the shared prepDateFormat. The steppers only report a proposed new value through onChange,
 * so callers keep the state and must recompose with it.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessTextPrimary
import com.welrarix.axess.ui.theme.axessMutedInk
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Each button checks its bound before calling onChange, so a value already at min or max produces
 * no callback from that button; a value passed in outside the range is shown as is.
 */
@Composable
private fun CountStepper(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = axessTextPrimary, modifier = Modifier.weight(1f))
        IconButton(onClick = { if (value > min) onChange(value - 1) }) { Text("\u2212", color = axessGrape, fontWeight = FontWeight.Bold) }
        Text(value.toString(), color = axessTextPrimary, fontWeight = FontWeight.Bold)
        IconButton(onClick = { if (value < max) onChange(value + 1) }) { Text("+", color = axessGrape, fontWeight = FontWeight.Bold) }
    }
}

/**
 * The pattern has no explicit locale, so day and month names follow the device default locale.
 */
private val prepDateFormat = DateTimeFormatter.ofPattern("EEE d MMM yyyy")

/**
 * Days can be stepped back only while above PrepPolicy.earliestDay and forward only while before
 * today, so no future day can be chosen from here.
 */
@Composable
private fun PrepDateStepper(epochDay: Long, onChange: (Long) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { if (epochDay > PrepPolicy.earliestDay) onChange(epochDay - 1L) }) {
            Text("\u2212", color = axessGrape, fontWeight = FontWeight.Bold)
        }
        Text(
            LocalDate.ofEpochDay(epochDay).format(prepDateFormat),
            color = axessTextPrimary, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        // Today is read at click time, so the upper bound follows the system clock and time zone
        // rather than the moment of composition.
        IconButton(onClick = { if (epochDay < LocalDate.now().toEpochDay()) onChange(epochDay + 1L) }) {
            Text("+", color = axessGrape, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun PrepLogRow(log: PrepDoseLog, onEdit: () -> Unit, onDelete: () -> Unit) {
    AxessCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(LocalDate.ofEpochDay(log.epochDay).format(prepDateFormat), color = axessTextPrimary, fontWeight = FontWeight.SemiBold)
                // A null note adds nothing, but an empty note still appends a trailing separator.
                Text(
                    "${log.agentName} · ${log.doseLabel} · ${log.slot.name.lowercase()}" +
                        (log.notes?.let { " · $it" } ?: ""),
                    color = axessMutedInk, style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onEdit) { Text("\u270E", color = axessGrape) }
            IconButton(onClick = onDelete) { Text("\u2715", color = axessMutedInk) }
        }
    }
}

/**
 * Lets a semantics block give a row a spoken label from its visible text.
 */
private fun SemanticsPropertyReceiver.switchRowDescription(label: String) {
    contentDescription = label
}
