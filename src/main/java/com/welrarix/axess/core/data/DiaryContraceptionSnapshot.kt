/*
 * Serializable diary verdict on contraception cover, with its reason and advice lines; the
 * defaults describe unknown cover with no advice.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryContraceptionSnapshot(
  val coverage: DiaryCoverage = DiaryCoverage.UNKNOWN,
  val explanation: String = "Not enough tracker information to confirm contraception cover.",
  val advice: List<String> = emptyList(),
)
