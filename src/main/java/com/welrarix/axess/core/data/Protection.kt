package com.welrarix.axess.core.data

import java.time.LocalDate

/** Protection status, with an optional [until] date, reason and method. */
data class Protection(
    val status: ProtectionStatus,
    val until: LocalDate? = null,
    val reason: ProtectionReason? = null,
    val method: com.welrarix.axess.core.data.AxessMethod? = null,
)
