package com.welrarix.axess.feature.home

import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.InjectionState
import com.welrarix.axess.core.data.Protection
import com.welrarix.axess.core.data.SexDiaryEntry
import java.time.LocalDate

/** A single due card shown on Home. */
sealed interface DueCard {
    /**
     * Data classes compare by value, so two cards with equal payloads are equal cards.
     */
    data class Injection(val state: InjectionState) : DueCard
    /**
     * The off flag takes part in equality, so the same method with a different off value makes a
     * different card.
     */
    data class PatchRing(val method: AxessMethod, val off: Boolean) : DueCard
    data class Pill(val method: AxessMethod) : DueCard
    data class Threads(val method: AxessMethod) : DueCard
    data class ChangeSoon(val method: AxessMethod, val changeBy: LocalDate) : DueCard
    data class ProtectionStatus(val protection: Protection) : DueCard
    data class StiTest(val entry: SexDiaryEntry) : DueCard
    /**
     * Prep carries no payload; like the other objects, it is a single shared instance.
     */
    data object Prep : DueCard
    /** Onboarding: the need-to-knows card. */
    data object NeedToKnows : DueCard

    /** Onboarding: a nudge to record the contraception method in use. */
    data object WhichMethod : DueCard

    /** Onboarding: the youth card. */
    data object Youth : DueCard
}
