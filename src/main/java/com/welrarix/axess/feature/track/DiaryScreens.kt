package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDiary
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.normalizedPartnerName
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.designsystem.AxessListRow
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.navigation.Routes
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun DiaryScreen() {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    // Until tracking data arrives, only the loading view is shown and nothing below is composed.
    val t = tracking ?: return AxessLoading()
    val today = LocalDate.now()
    val toastWeek = stringResource(R.string.diary_toast_week)
    val toastOff = stringResource(R.string.diary_toast_off)
    val ctx = LocalContext.current
    // Поток состояния напоминаний создаётся заново только при смене контекста.
    val rStates = remember(ctx) { DiaryReminderManager.states(ctx) }
    // Seeding with the current state makes the first frame show the real reminder setting rather
    // than a placeholder.
    val rState = rStates.collectAsStateWithLifecycle(initialValue = DiaryReminderManager.state(ctx))
    AxessPage(
        stringResource(R.string.diary_title),
        null,
        stringResource(R.string.diary_intro),
        null,
    ) {
        AxessPrimaryCta(stringResource(R.string.diary_add_last), onClick = { nav.push(Routes.diaryEntry()) })
        BodyText(
            stringResource(R.string.diary_calendar_note),
            modifier = Modifier.padding(top = 8.dp),
            size = 13,
        )

        LastTestCard(modifier = Modifier.padding(top = 16.dp))

        // Записи, которые пора отметить.
        AxessDiary.due(t, today).forEach { missed ->
            AxessPressCard(Modifier.padding(top = 16.dp), AxessTone.PETAL) {
                diaryEntryCard(missed, nav, model, toastWeek, toastOff, rState, this)
            }
        }

        // Напоминания о записи в дневнике.
        DiaryReminderCard(rState.value, modifier = Modifier.padding(top = 16.dp))

        // Партнёры: одна группа на нормализованное имя, внутри и между группами — новые сверху.
        val byPartner = t.diary
            .filter { it.partnerName.isNotBlank() }
            .groupBy { it.partnerName.normalizedPartnerName() }
            .values
            .map { list -> list.sortedWith(SexDiaryEntry.chronologicalOrder.reversed()) }
            .sortedByDescending { it.first().epochDay }
        // Entries with blank partner names are filtered out, so the header appears only when a
        // named partner exists.
        if (byPartner.isNotEmpty()) {
            AxessSection(stringResource(R.string.diary_partners), Modifier.padding(top = 24.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                byPartner.forEach { ordered ->
                    val newest = ordered.first()
                    // Parts are joined with " · ". Three entries whose newest had no condom give
                    // three parts; one entry with a condom gives only the last-date part.
                    val last = buildString {
                        append(stringResource(R.string.diary_last_time, LocalDate.ofEpochDay(newest.epochDay).ukDate()))
                        if (ordered.size > 1) append(" · ").append(stringResource(R.string.diary_times, ordered.size))
                        if (!newest.condomUsed) append(" · ").append(stringResource(R.string.diary_no_condom))
                    }
                    // The title shows the newest entry's name as typed, not the normalized
                    // grouping key, so the latest spelling wins.
                    AxessListRow(
                        title = newest.partnerName,
                        onClick = { openEntry(nav, newest) },
                        subtitle = last,
                        bodyContent = { entryRowContent(newest) },
                    )
                }
            }
        }

        SourceNote(stringResource(R.string.diary_source))
    }
}

/**
 * 24-hour clock, zero-padded, e.g. 9:05 pm becomes "21:05".
 */
private val TIME = DateTimeFormatter.ofPattern("HH:mm")
