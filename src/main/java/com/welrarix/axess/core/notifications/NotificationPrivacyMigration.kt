package com.welrarix.axess.core.notifications

/** Pure decision logic for the notification-privacy default (no Android deps). */
object NotificationPrivacyMigration {
    /**
     * @param stored the value in the new-home key, or null if never set.
     * @param legacyTracker the old tracker-only pref (showDetails), or null.
     * Returns the effective flag to persist/return.
     */
    fun showDetails(stored: Boolean?, legacyTracker: Boolean?): Boolean = when {
        // Already set at home: that is the truth. (true/false both honored.)
        stored != null -> stored
        // Then the old tracker-only choice carries over.
        legacyTracker != null -> legacyTracker
        // Otherwise default off.
        else -> false
    }
}
