package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.CHCMethod
import com.welrarix.axess.core.data.CHCMissedWindow
import com.welrarix.axess.core.data.CHCRegimen
import com.welrarix.axess.core.data.CocMissedWindow
import com.welrarix.axess.core.data.DepoType
import com.welrarix.axess.core.data.DiaryCoverage
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.core.data.PopBleedingLevel
import com.welrarix.axess.core.data.PopPillType
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.RelationshipUnit
import com.welrarix.axess.core.data.ThreadCheckOutcome
import com.welrarix.axess.core.data.ThreadDevice

/**
 * Per-modality payload attached to a calendar day. Each variant carries only
 * the fields that pertain to its subject, so a Depo day can't expose `hoursLate`.
 */
sealed interface CalendarDetails {

    /**
     * COC (combined oral contraceptive) day info. [takenToday] and
     * [regimen] are always present so call sites don't need a null-check
     * gate before reading them.
     */
    data class Coc(
        val takenToday: Boolean,
        val missed: CocMissedWindow,
        val plannedBreakDays: Int?,
        val regimen: CHCRegimen,
        val week: Int,
        val vomiting: Boolean,
        val unprotectedSex: Boolean,
    ) : CalendarDetails

    /** POP day info. */
    data class Pop(
        val type: PopPillType,
        val takenToday: Boolean,
        val hoursLate: Int,
        val bleeding: PopBleedingLevel,
        val vomiting: Boolean,
    ) : CalendarDetails

    /** CHC day info. */
    data class Chc(
        val method: CHCMethod,
        val missed: CHCMissedWindow,
        val plannedBreakDays: Int?,
        val regimen: CHCRegimen,
        val week: Int,
        val unprotectedSex: Boolean,
    ) : CalendarDetails

    /** Depo injection day info. */
    data class Depo(
        val type: DepoType,
        val selfAdministered: Boolean,
        val siteRecorded: Boolean,
    ) : CalendarDetails

    /** Threads check day info: the device, its [index] and the check [outcome]. */
    data class Thread(
        val index: Int,
        val device: ThreadDevice,
        val outcome: ThreadCheckOutcome,
    ) : CalendarDetails

    /** PrEP dose entry. Carries the full [PrepDoseLog] record. */
    data class Prep(
        val record: PrepDoseLog,
    ) : CalendarDetails

    /** Per-day diary entry. */
    data class Diary(
        val recordId: Long,
        val time: String,
        val condomUsed: Boolean,
        val newPartner: Boolean,
        val prepCovered: Boolean,
        val relationshipDuration: Int?,
        val relationshipUnit: RelationshipUnit?,
        val testedSinceTogether: Boolean?,
        val contraceptionCoverage: DiaryCoverage?,
    ) : CalendarDetails

    /** Cycle (period) day info. */
    data class Cycle(
        val flow: FlowLevel,
        val pain: Int,
        val symptoms: List<String>,
        val mood: Int?,
        val cycleStart: Boolean,
        val cycleEnd: Boolean,
        val basalTemperature: String?,
        val cervicalMucus: String?,
        val ovulationTestResult: String?,
    ) : CalendarDetails
}
