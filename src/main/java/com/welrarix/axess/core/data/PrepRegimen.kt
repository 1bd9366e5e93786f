/*
 * Serializable choice between daily and event-based PrEP, each with a display label.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class PrepRegimen {
    DAILY,
    EVENT_BASED,
    ;

    val label: String
        get() = if (this == DAILY) "Daily PrEP" else "Event-based PrEP"
}
