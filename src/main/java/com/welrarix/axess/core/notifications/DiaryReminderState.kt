package com.welrarix.axess.core.notifications

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Lifecycle state of the "test" reminder set by a personal sex-diary entry. A fresh state is fully
 * off: nothing can be scheduled or delivered until [optedIn] is set.
 *
 * Four independent answers are kept — never just one:
 * - [optedIn]: the user enabled this individual reminder (default false).
 * - entry + encounter instant: WHAT is pending. Anchored at the absolute encounter instant so a
 *   timezone change cannot move the 2-week threshold and a minute-level edit does not reschedule.
 * - [dueMillis] + [repeat]: WHEN, and which wording. `repeat=false` is the initial reminder;
 *   `repeat=true` is a follow-up.
 * - [delivered]: whether the current occurrence was already shown.
 */
@Serializable
data class DiaryReminderState(
    val optedIn: Boolean = false,
    // Changed on every re-arm so an old alarm can never fire (and record delivery against) a
    // newer schedule. See canDeliver.
    val revision: String = UUID.randomUUID().toString(),
    val entryId: Long? = null,
    val encounterMillis: Long? = null,
    val dueMillis: Long? = null,
    val repeat: Boolean = false,
    val delivered: Boolean = false,
) {
    /** A reminder is pending and may be scheduled. Opt-in and a schedule both must exist. */
    val active: Boolean get() = optedIn && entryId != null && dueMillis != null
}
