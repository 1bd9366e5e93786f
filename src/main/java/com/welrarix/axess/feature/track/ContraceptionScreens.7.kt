package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessProtection
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.ui.theme.axessInk

import java.time.LocalDate

@Composable
private fun JustStarted(started: AxessContent.JustStarted, key: String, date: LocalDate?) {
    val model = LocalAxessTracking.current
    AxessPressCard(tone = AxessTone.SOFT) {
        Text(started.title, color = axessInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            started.text,
            modifier = Modifier.padding(top = 4.dp),
            color = axessInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The date row appears only when there is an action; the pending note appears either way.
        if (started.action != null) {
            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a start date the row shows it and offers to clear it; without one it offers to start today.
                if (date != null) {
                    Text(
                        stringResource(R.string.method_started_on, ukDate(date)),
                        color = axessInk,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Clearing the date to null makes the row fall back to the start-today chip.
                    LinkText(stringResource(R.string.track_change), onClick = { model.setDate(key, null) })
                } else {
                    AxessKitChip(started.action, false, onClick = { model.setDate(key, LocalDate.now()) }, role = Role.Button)
                }
            }
        }
        PendingNote(started.pending)
    }
}

@Composable
private fun PillTracker(method: AxessMethod, m: AxessContent.Method, t: AxessTracking) {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    // Today is read once and passed down so every card below agrees on the date.
    val today = LocalDate.now()
    // With no history, or none for this method, the map is empty and both today and yesterday read
    // as unmarked.
    val marks = t.pillHistory?.get(method) ?: emptyMap()
    val mark = marks[today]
    val cover = AxessProtection.cover(t, today)
    val saved = stringResource(R.string.track_saved)

    // The add-to-tracking prompt appears above the tracker, but the tracker below still renders
    // and records marks either way.
    if (method !in t.methods) {
        AxessPressCard(Modifier.padding(bottom = 12.dp), tone = AxessTone.SOFT) {
            BodyText(stringResource(R.string.method_add_to_track))
            AxessKitChip(
                m.text("trackCta"),
                false,
                onClick = { model.toggleMethod(method) },
                modifier = Modifier.padding(top = 6.dp),
                role = Role.Button,
            )
        }
    }

    // The warning card needs both an uncovered result and a reason; an uncovered result without a
    // reason shows nothing.
    if (!cover.covered && cover.reason != null) {
        AxessPressCard(Modifier.padding(bottom = 12.dp), tone = AxessTone.INK) {
            BodyText(cover.reason.orEmpty())
        }
    }

    AxessPressCard(tone = AxessTone.LILAC) {
        // Any mark for today counts as taken, and the chip toggles: undoing clears the day with
        // null, marking records Taken for this method.
        val taken = mark != null
        BodyText(m.text("pillToday"))
        AxessKitChip(
            m.text(if (taken) "pillUndo" else "pillMark"),
            taken,
            onClick = {
                model.markDay(method, today, if (taken) null else PillMark.Taken(method))
                nav.toast(saved)
            },
            role = Role.Button,
        )
        // Any day without a mark counts as missed, so this note also shows on the first day of
        // tracking.
        if (marks[today.minusDays(1)] == null) BodyText(m.text("pillMissedYesterday"))
    }

    if (method == AxessMethod.MINI_PILL) {
        AxessPressCard(Modifier.padding(top = 12.dp), tone = AxessTone.WHITE) {
            BodyText(m.text("miniPillWindow"))
            LinkText(m.text("miniPillReminder"), onClick = { model.toggleReminder(t) })
        }
    }
}
