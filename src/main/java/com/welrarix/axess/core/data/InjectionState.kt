/*
 * Bundles an injection's due date, cover end date, status and two day counts.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate

data class InjectionState(
    val due: LocalDate,
    val coverEnds: LocalDate,
    val status: InjectionStatus,
    val daysToDue: Long,
    val since: Long,
)
