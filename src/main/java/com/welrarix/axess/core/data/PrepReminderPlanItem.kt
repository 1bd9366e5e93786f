/*
 * One planned PrEP reminder: its id, epoch-millisecond time, kind and message.
 */
package com.welrarix.axess.core.data

data class PrepReminderPlanItem(
    val id: String,
    val epochMillis: Long,
    val kind: Kind,
    val body: String,
) {
    enum class Kind {
        DAILY_DOSE,
        LOADING_CHECK,
        SEVEN_DAY_CHECK,
    }
}
