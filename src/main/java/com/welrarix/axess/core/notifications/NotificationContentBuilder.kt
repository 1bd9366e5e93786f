/*
 * Builds NotificationContent from preloaded NotificationCopy strings and picks detailed or generic
 * text by showDetails. Every path sets the public title and body to the generic copy. The diary
 * path reuses reminder and then attaches actions.
 */
package com.welrarix.axess.core.notifications

object NotificationContentBuilder {

    /** Body copy is caller-prepared via [detailBody]; [detailTitle] overrides the default Reminder-keyed title when provided. */
    fun reminder(
        copy: NotificationCopy,
        reminder: Reminder,
        detailBody: String?,
        showDetails: Boolean,
        detailTitle: String? = null,
    ): NotificationContent = if (showDetails && !detailBody.isNullOrBlank()) {
        // getValue throws if reminder has no entry in detailTitles and no detailTitle is passed.
        NotificationContent(
            title = detailTitle ?: copy.detailTitles.getValue(reminder),
            body = detailBody,
            publicTitle = copy.genericTitle,
            publicBody = copy.genericBody,
        )
    } else {
        // Also reached when showDetails is true but detailBody is null or blank.
        generic(copy)
    }

    fun diary(copy: NotificationCopy, detailBody: String, showDetails: Boolean): NotificationContent {
        val base = reminder(copy, Reminder.STI_TEST, detailBody, showDetails)
        // Actions are added even when base fell back to generic, so showDetails true with a blank
        // body still offers BOOK_TEST.
        return base.copy(
            actions = listOfNotNull(
                if (showDetails) NotificationAction(NotificationAction.Kind.BOOK_TEST, copy.actionBookTest) else null,
                NotificationAction(NotificationAction.Kind.SNOOZE, copy.actionSnooze),
                NotificationAction(NotificationAction.Kind.STOP, copy.actionStop),
            ),
        )
    }

    fun test(copy: NotificationCopy, showDetails: Boolean): NotificationContent =
        if (showDetails) {
            NotificationContent(copy.testDetailTitle, copy.testDetailBody, copy.genericTitle, copy.genericBody)
        } else {
            generic(copy)
        }

    fun generic(copy: NotificationCopy): NotificationContent =
        NotificationContent(copy.genericTitle, copy.genericBody, copy.genericTitle, copy.genericBody)
}
