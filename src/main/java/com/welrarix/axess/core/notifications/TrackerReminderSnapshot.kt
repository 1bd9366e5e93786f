package com.welrarix.axess.core.notifications

import com.welrarix.axess.core.data.DiaryContraceptionLogs
import com.welrarix.axess.core.data.PatchRingNext
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.ThreadCheckLog

// the inputs the reminder scheduling reads, passed in as plain values: the
// contraception logs and next-change dates, the log lists, each period end,
// and an optional set of chosen reminders.
data class TrackerReminderSnapshot(
    val contraception: DiaryContraceptionLogs = DiaryContraceptionLogs(),
    val prep: List<PrepDoseLog> = emptyList(), val threads: List<ThreadCheckLog> = emptyList(),
    val bleedEnds: List<Long> = emptyList(),
    val changeBy: Map<Reminder, Long> = emptyMap(),
    val patchRing: Map<Reminder, PatchRingNext> = emptyMap(),
    val chosen: Set<String>? = null,
)
