/*
 * Pairs a required next date with an optional off date, both LocalDate values.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate

data class PatchRingNext(val off: LocalDate?, val next: LocalDate)
