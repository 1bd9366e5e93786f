package com.welrarix.axess.core.notifications

import com.welrarix.axess.core.data.SexDiaryEntry
import java.time.ZonedDateTime
import java.util.UUID

/**
 * Pure rules for the personal sex-diary reminder. The current time is passed in as a
 * `ZonedDateTime`, so every decision can be tested without a clock. Nothing is scheduled unless
 * [DiaryReminderState.optedIn] is set.
 *
 * A reminder tracks the **latest** encounter that still needs an STI test reminder, never the
 * oldest; a newer such encounter supersedes an older reminder.
 */
object DiaryReminderPolicy {

    /**
     * Re-evaluate the reminder after a diary save that persisted [savedEntryId]. Returns the
     * reminder to apply; every "do nothing" case returns [state] unchanged.
     */
    fun onSave(
        state: DiaryReminderState,
        entries: List<SexDiaryEntry>,
        now: ZonedDateTime,
        savedEntryId: Long,
    ): DiaryReminderState {
        if (!state.optedIn) return state

        // Only re-evaluate for an entry that still exists, needs the STI reminder and has a time.
        val saved = entries.firstOrNull { it.id == savedEntryId } ?: return state
        if (!saved.needsStiTestReminder || saved.timeOfDay.isBlank()) return state

        // Supersede: the saved entry must be the latest encounter that is not in the future.
        val latest = entries
            .filter { it.encounterDateTime()?.isAfter(now.toLocalDateTime()) == false }
            .maxWithOrNull(SexDiaryEntry.chronologicalOrder)
        // The `== false` test drops entries with no encounter time. Any newer past entry, even one
        // that needs no reminder, keeps the current state.
        if (latest == null || latest.id != savedEntryId) return state

        // Same entry keeps its schedule (the 2-week clock is anchored at that encounter), so a
        // plain edit does not reschedule.
        if (state.entryId == latest.id) return state

        // Never step back to an encounter that is not newer than the tracked one.
        val encounterMillis = latest.encounterDateTime()!!.atZone(now.zone).toInstant().toEpochMilli()
        // Instants are compared, so an entry at the same instant as the tracked one returns state
        // unchanged.
        state.encounterMillis?.let { if (encounterMillis <= it) return state }

        // Due 14 days after the encounter, but at least one minute from now.
        val dueMillis = maxOf(
            latest.encounterDateTime()!!.atZone(now.zone)
                .plusDays(14L).toInstant().toEpochMilli(),
            now.plusMinutes(1).toInstant().toEpochMilli(),
        )
        // A new revision stops alarms set for the previous entry. For an encounter 20 days old, 14
        // days later has already passed, so due becomes now plus one minute.
        return DiaryReminderState(
            optedIn = true,
            revision = UUID.randomUUID().toString(),
            entryId = latest.id,
            encounterMillis = encounterMillis,
            dueMillis = dueMillis,
            repeat = false,
            delivered = false,
        )
    }

    /**
     * "Remind me later": re-arms an active reminder as a follow-up due one week from now; an
     * inactive state is returned unchanged.
     */
    fun snooze(state: DiaryReminderState, now: ZonedDateTime): DiaryReminderState {
        if (!state.active) return state
        // Entry and encounter stay the same, and the new revision makes the earlier alarm fail
        // canDeliver.
        return state.copy(
            revision = UUID.randomUUID().toString(),
            dueMillis = now.plusDays(7L).toInstant().toEpochMilli(),
            repeat = true,
            delivered = false,
        )
    }

    /**
     * Stopping the reminder returns a fully reset state: no pending entry or schedule, and no
     * opt-in.
     */
    fun stop(): DiaryReminderState = DiaryReminderState()

    /**
     * After a reminder has been delivered. If the frequency asks for follow-ups and this was the
     * initial reminder, it becomes a follow-up due one week later; otherwise it is marked delivered.
     */
    fun afterDelivery(
        state: DiaryReminderState,
        frequency: ReminderFrequency,
        nowMillis: Long,
    ): DiaryReminderState {
        if (ReminderFrequencyPolicy.stiFollowUpAfterFirst(frequency) && !state.repeat) {
            // 604_800_000 ms is 7 × 86_400_000, one week counted in plain milliseconds rather than
            // zoned calendar days as snooze uses. The revision is kept.
            return state.copy(
                dueMillis = nowMillis + 604_800_000L,
                repeat = true,
                delivered = false,
            )
        }
        // Once delivered, canDeliver stays false until a later re-arm clears the flag.
        return state.copy(delivered = true)
    }

    /** Retroactive deletion clears a pending reminder pointing at the deleted entry. */
    fun onDelete(state: DiaryReminderState, id: Long): DiaryReminderState {
        if (state.entryId != id) return state
        // The default constructor also draws a new revision.
        return DiaryReminderState(optedIn = state.optedIn) // keep opt-in, clear the schedule
    }

    /** A scheduled alarm may fire only while this exact revision is still due and undelivered. */
    fun canDeliver(state: DiaryReminderState, revision: String?, nowMillis: Long): Boolean =
        state.active && !state.delivered && revision == state.revision && state.dueMillis!! <= nowMillis

    // Reminder notification texts.
    const val INITIAL_BODY = "Hey, it\u2019s been 2 weeks since your last hookup \u2014 ready to book a test?"
    const val REPEAT_BODY = "Hey, it\u2019s been a few weeks since your last hookup \u2014 ready to book a test?"
}
