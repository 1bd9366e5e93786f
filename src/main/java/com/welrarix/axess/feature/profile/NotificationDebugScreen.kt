/*
 * Shows a diagnostics report on reminders, built by NotificationDebug. The screen loads the report
 * in a coroutine into local state and shows a loading view until the report arrives. It then lists
 * status lines, the armed entries and the planned entries. Re-planning runs
 * NotificationDebug.replan and then bumps a counter, which loads the report again. Each entry card
 * can fire a preview through showNow and keeps that call's result to show.
 */
package com.welrarix.axess.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.notifications.NotificationDebug
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.feature.track.AxessLoading
import com.welrarix.axess.feature.track.AxessPage
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * DateTimeFormatter is immutable, so one top-level instance is shared by every entry card. Hours
 * use the 24-hour clock.
 */
private val WHEN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/**
 * The reminder diagnostics report ([NotificationDebug.report]): the notification status, what is
 * armed now and what re-planning would produce, with a re-plan button and a preview of each entry
 * through [NotificationDebug.showNow]. A diagnostic screen, so its own labels are plain English.
 */
@Composable
fun NotificationDebugScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after a re-plan, so the report is read again.
    var generation by remember { mutableIntStateOf(0) }
    var report by remember { mutableStateOf<NotificationDebug.Report?>(null) }
    // Keying on generation means each bump cancels any load in flight and starts a new one. The
    // previous report stays on screen until the new one replaces it.
    LaunchedEffect(generation) { report = NotificationDebug.report(context) }
    // The composable returns early with the loading view until the first report is set.
    val current = report ?: return AxessLoading()

    AxessPage(title = stringResource(R.string.profile_notification_debug)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val status = current.status
            AxessPressCard(cornerRadius = 20.dp, contentPadding = 12.dp) {
                DebugLine("Permission: ${status.permission}; app notifications on: ${status.appNotificationsOn}")
                DebugLine("Channel: ${status.channel}")
                DebugLine("Reminders on: ${status.remindersOn}; show details: ${status.showDetails}")
                // A disabled category shows "off" in place of its frequency key.
                status.categories.forEach { DebugLine("${it.category}: ${if (it.enabled) it.frequency.key else "off"}") }
            }
            AxessPrimaryCta(
                text = "Re-plan now",
                onClick = {
                    scope.launch {
                        NotificationDebug.replan(context)
                        // The counter is bumped only after replan returns, so the reload sees the
                        // new plan.
                        generation++
                    }
                },
            )
            AxessSection(title = "Armed (${current.armed.size})")
            current.armed.forEach { DebugEntry(it) }
            AxessSection(title = "Plan (${current.plan.size})")
            current.plan.forEach { DebugEntry(it) }
        }
    }
}

/** One reminder: its name, slot, time, state and note, and a button that shows it now. */
@Composable
private fun DebugEntry(entry: NotificationDebug.Entry) {
    val context = LocalContext.current
    // Null means the button has not been tapped yet; otherwise it holds what showNow returned.
    var previewed by remember { mutableStateOf<Boolean?>(null) }
    AxessPressCard(cornerRadius = 16.dp, contentPadding = 12.dp) {
        Text(
            "${entry.name} · ${entry.state}",
            color = axessInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // The entry time is read as epoch milliseconds and shown in the device's current time
        // zone. A missing time shows a placeholder.
        val time = entry.at?.let { WHEN.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())) } ?: "time unknown"
        DebugLine("Slot ${entry.slot} · $time")
        DebugLine(entry.note)
        DebugLine("Lock screen: ${entry.lock.first} — ${entry.lock.second}")
        LinkText(
            text = "Show now",
            onClick = { previewed = NotificationDebug.showNow(context, entry.shown) },
        )
        previewed?.let { DebugLine(if (it) "Shown." else "Notifications aren't allowed.") }
    }
}

/**
 * Every muted 13sp diagnostic line on this screen uses this one style.
 */
@Composable
private fun DebugLine(text: String) = Text(text, color = axessMutedInk, fontSize = 13.sp)
