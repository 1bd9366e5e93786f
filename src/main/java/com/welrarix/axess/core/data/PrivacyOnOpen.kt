package com.welrarix.axess.core.data

/**
 * The contract for confirming privacy on opening the app, and when a return to it counts as newly opened.
 * - first ever launch      → present
 * - acknowledged already   → absent
 * - opened on that screen  → absent
 * - return within [BACKGROUND_TIMEOUT_MILLIS] (a task-switch) → unchanged
 * - return after that long in the background                  → raised afresh
 * A clock that jumps backwards must never raise it.
 */
object PrivacyOnOpen {
    /** Index of the welcome page that covers privacy. */
    const val WELCOME_PRIVACY_PAGE: Int = 1

    /** Five minutes. */
    const val BACKGROUND_TIMEOUT_MILLIS: Long = 5 * 60 * 1000L

    /**
     * Whether returning at [nowMillis] counts as a new open, given the epoch-millisecond time the app was last
     * backgrounded, or `null` if it never was.
     */
    fun isNewOpen(backgroundedAtMillis: Long?, nowMillis: Long): Boolean {
        // Never backgrounded means there is no return to measure, so this is never a new open.
        val at = backgroundedAtMillis ?: return false
        // A clock set back reads as no elapsed time, so it never overrides a decision already made.
        val elapsed = (nowMillis - at).coerceAtLeast(0)
        // The comparison is strictly greater. Exactly 300000 ms away still counts as a
        // task-switch, and 300001 ms raises the screen afresh. A backwards clock gives 0, which
        // never passes.
        return elapsed > BACKGROUND_TIMEOUT_MILLIS
    }

    /** Whether the welcome reached the page about privacy. */
    fun sawPrivacyInWelcome(furthestPage: Int): Boolean = furthestPage >= WELCOME_PRIVACY_PAGE

    /** Whether to show the privacy screen, given what the caller has established. */
    fun shows(
        acknowledged: Boolean,
        seenThisVisit: Boolean,
        openedToScreen: Boolean,
    ): Boolean = !acknowledged && !seenThisVisit && !openedToScreen
}
