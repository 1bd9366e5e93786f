package com.welrarix.axess.core.notifications

/**
 * A semantic action rendered on a notification. No UI is constructed here — this is only data.
 */
data class NotificationAction(
    val kind: Kind,
    val label: String,
) {
    /**
     * These are the only actions a notification can carry.
     */
    enum class Kind { BOOK_TEST, SNOOZE, STOP }
}
