/*
 * Pairs each feedback mode with its title and prompt string resources and whether it is an issue
 * report.
 */
package com.welrarix.axess.feature.profile

import com.welrarix.axess.R

enum class FeedbackMode(val titleRes: Int, val promptRes: Int, val isIssue: Boolean) {
    FEEDBACK(R.string.action_give_feedback, R.string.feedback_give_prompt, false),
    ISSUE(R.string.action_report_issue, R.string.feedback_issue_prompt, true),
}
