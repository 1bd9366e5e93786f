package com.welrarix.axess.core.data

import java.time.LocalDate

/**
 * Status for the Depo dashboard.
 *
 * @property light traffic-light colour
 * @property headline short human line ("You're protected", "Injection due soon", "Injection overdue")
 * @property protectionEndDay epoch day protection is good until (14 weeks after the injection)
 * @property targetNextDay epoch day to take the next injection (12 weeks after the injection)
 * @property daysUntilProtectionEnds negative once past the protection end day
 */
data class DepoStatus(
    val light: DepoTrafficLight,
    val headline: String,
    val protectionEndDay: Long,
    val targetNextDay: Long,
    // Calendar-day delta (can be negative once past the protection end day)
    val daysUntilProtectionEnds: Long,
) {
    /** Note shown when overdue or on the last covered day; null otherwise. */
    val caution: String?
        get() = when {
            daysUntilProtectionEnds < 0 -> {
                "Your injection is late. You might not be protected. Use condoms and book your injection as soon as you can. " +
                "Had sex since missing it? Get emergency contraception as soon as possible. A copper coil from an axess clinic works best. " +
                "Pills are free from pharmacies."
            }
            // Zero is the last covered day. It is still amber, but it gets a caution that other
            // amber days do not.
            daysUntilProtectionEnds == 0L -> {
                "Today is the last day of the recorded 14-week coverage window. " +
                "If your next injection is not given in time, you may be at risk of pregnancy. Contact your clinic to arrange it; use condoms if it is late."
            }
            else -> null
        }

    companion object {
        /** Full protection window weeks (contraceptive 14 weeks). */
        const val PROTECTION_WEEKS = 14

        /** Target next injection (12 weeks) — the "book next" date. */
        const val TARGET_WEEKS = 12

        /** Days ahead of the protection end day during which Amber is shown. */
        const val AMBER_LEAD_DAYS = 14L

        /** Compute a status against today (or a fixed day for tests). */
        fun from(
            injection: DepoInjection,
            today: LocalDate = LocalDate.now(),
        ): DepoStatus {
            // All windows count calendar days from the injection's epoch day.
            val protectionEndDay = injection.epochDay + PROTECTION_WEEKS * 7
            // Target day is always 14 days before protectionEndDay, matching AMBER_LEAD_DAYS, so
            // amber begins on the target day. Example: injection day 1000 gives target 1084 and
            // end 1098.
            val targetNextDay = injection.epochDay + TARGET_WEEKS * 7

            // Positive while covered, 0 on protectionEndDay itself, negative once it has passed.
            val days = protectionEndDay - today.toEpochDay()

            val light = when {
                days < 0 -> DepoTrafficLight.RED
                // Inclusive bound: days 14 down to 0 are amber, so the last covered day is never
                // red.
                days <= AMBER_LEAD_DAYS -> DepoTrafficLight.AMBER
                else -> DepoTrafficLight.GREEN
            }
            // Headline depends only on light, so adding a light constant needs a headline here.
            val headline = when (light) {
                DepoTrafficLight.GREEN -> "You're protected"
                DepoTrafficLight.AMBER -> "Injection due soon"
                DepoTrafficLight.RED -> "Injection overdue"
            }
            return DepoStatus(light, headline, protectionEndDay, targetNextDay, days)
        }
    }
}
