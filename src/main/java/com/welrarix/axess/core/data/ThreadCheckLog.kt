package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * Everything recorded about a card's thread checks: the latest check's day,
 * device, outcome and optional note, plus the earlier checks as events.
 */
@Serializable
data class ThreadCheckLog(
    val epochDay: Long,
    val device: ThreadDevice = ThreadDevice.IUD_COPPER,
    val outcome: ThreadCheckOutcome = ThreadCheckOutcome.NORMAL,
    /** A free-text note, if one was recorded. */
    val note: String? = null,
    val previousChecks: List<ThreadCheckEvent> = emptyList(),
) {
    /** The earlier checks followed by the latest one. */
    val events: List<ThreadCheckEvent>
        get() = previousChecks + ThreadCheckEvent(device, outcome)

    /** Records a new check; the current one moves into [previousChecks]. */
    fun append(device: ThreadDevice, outcome: ThreadCheckOutcome): ThreadCheckLog =
        copy(device = device, outcome = outcome, previousChecks = events)
}
