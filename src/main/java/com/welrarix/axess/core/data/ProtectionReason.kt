package com.welrarix.axess.core.data

/** Why protection is reduced. */
enum class ProtectionReason {
    /**
     * Combined and mini each have a missed and a started reason.
     */
    INJECTION_LATE, MISSED_COMBINED, STARTED_COMBINED, MISSED_MINI, STARTED_MINI,
    STARTED_PATCH, STARTED_RING,
}
