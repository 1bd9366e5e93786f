/*
 * Holds a notification's private and public text plus its actions.
 */
package com.welrarix.axess.core.notifications

data class NotificationContent(
    val title: String,
    val body: String,
    val publicTitle: String,
    val publicBody: String,
    val actions: List<NotificationAction> = emptyList(),
) {
    /**
     * Recomputed on each read, in field order, then each action label.
     */
    val visibleText: List<String>
        get() = listOf(title, body, publicTitle, publicBody) + actions.map { it.label }
}
