package com.welrarix.axess.core.data

/**
 * The reminder plan for one thread-check log: the days reminders are due and
 * which prompts to show.
 */
data class ThreadReminderPlan(
    val dueEpochDays: List<Long>,
    val needsGentlePrompt: Boolean,
    val awaitingRecordedBleedEnd: Boolean,
)
