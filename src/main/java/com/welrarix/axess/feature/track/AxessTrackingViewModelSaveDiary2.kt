package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessDiary
import com.welrarix.axess.core.data.DiaryContraception
import com.welrarix.axess.core.data.DiaryCoverage
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.notifications.DiaryReminderManager

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.first

internal class AxessTrackingViewModelSaveDiary2(private val remind: Boolean, private val entry: SexDiaryEntry, private val model: AxessTrackingViewModel, private val isNew: Boolean, private val onSaved: () -> Unit) {
    suspend operator fun invoke() {
        val zone = ZoneId.systemDefault()
        // Reminder is on only if requested, the entry qualifies, and diary reminders are opted in.
        val optedIn = remind && AxessDiary.reminds(entry) && DiaryReminderManager.state(model.context).optedIn
        val capturedSnapshot = entry.encounterDateTime()
            ?.let { DiaryContraception.at(it, zone, entry.condomUsed, model.onboarding.state.first(), model.store.diaryContraceptionLogs.first()) }
        // A blank note is stored as null. Without an encounter time, condomUsed becomes false and
        // the earlier snapshot is kept.
        val saved = entry.copy(partnerName = entry.partnerName.trim(), note = entry.note?.trim()?.takeIf { it.isNotEmpty() }, condomUsed = capturedSnapshot?.coverage == DiaryCoverage.COVERED, contraceptionSnapshot = capturedSnapshot ?: entry.contraceptionSnapshot, reminder = optedIn)
        if (isNew) model.store.saveSexDiaryEntry(saved, optedIn) else model.store.updateSexDiaryEntry(saved, optedIn)
        val date = LocalDate.ofEpochDay(entry.epochDay)
        val day = model.tracking.value?.day(date) ?: AxessDay()
        // The day is written only when not already marked for sex.
        if (!day.sex) model.saveDayLocked(date, day.copy(sex = true))
        onSaved()
    }
}
