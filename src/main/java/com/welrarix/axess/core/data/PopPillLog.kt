package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/** What the user logged for one day-since-epoch. */
@Serializable
data class PopPillLog(
    val epochDay: Long,
    val type: PopPillType = PopPillType.DESOGESTREL,
    val takenToday: Boolean = true,
    /** Hours late; `0` = on time. */
    val hoursLate: Int = 0,
    val vomitingOrDiarrhoea: Boolean = false,
    /** Irregular bleeding (doesn't by itself affect [takenWithinWindow]). */
    val bleeding: Boolean = false,
    val note: String? = null,
    val bleedingLevel: PopBleedingLevel? = null,
) {
    /**
     * An explicit bleedingLevel always wins. Without one, bleeding = true maps to UNSPECIFIED and
     * false maps to NONE, so entries that only set the flag still get a level.
     */
    val effectiveBleedingLevel: PopBleedingLevel
        get() = bleedingLevel ?: if (bleeding) PopBleedingLevel.UNSPECIFIED else PopBleedingLevel.NONE

    /** Taken, without vomiting or diarrhoea, within the type's timing window? */
    val takenWithinWindow: Boolean
        get() = takenToday &&
            !vomitingOrDiarrhoea &&
            hoursLate in 0..type.missedAfterHours
}
