/*
 * Pairs a ThreadDevice with a ThreadCheckOutcome as one serializable record.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
data class ThreadCheckEvent(
    val device: ThreadDevice,
    val outcome: ThreadCheckOutcome,
)
