/*
 * Each event fixes its name and string parameters: objects send none, and classes build a
 * one-entry map from their argument.
 */
package com.welrarix.axess.core.analytics

sealed class AnalyticsEvent(
    val eventName: String,
    val parameters: Map<String, String> = emptyMap(),
) {
    data object OnboardingCompleted : AnalyticsEvent("onboarding_completed")
    data object AppOpen : AnalyticsEvent("app_open")
    class ReminderScheduled(category: String) : AnalyticsEvent("reminder_scheduled", mapOf("category" to category))
    class TrackerOpened(tracker: String) : AnalyticsEvent("tracker_opened", mapOf("tracker" to tracker))
    /**
     * Parameters are strings, so true becomes "1" and false becomes "0".
     */
    class FeedbackSubmitted(isIssue: Boolean) : AnalyticsEvent("feedback_submitted", mapOf("is_issue" to if (isIssue) "1" else "0"))
}
