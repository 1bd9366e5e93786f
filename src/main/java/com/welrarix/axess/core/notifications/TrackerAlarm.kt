package com.welrarix.axess.core.notifications

import com.welrarix.axess.core.data.ThreadDevice
import kotlinx.serialization.Serializable

// the stored facts for an armed alarm; the device is optional.
@Serializable
data class TrackerAlarm(
    val slot: Int, val reminderId: Int, val key: String, val at: Long,
    val body: String, val device: ThreadDevice? = null,
)
