/*
 * Three-way contraception cover verdict; UNKNOWN is the snapshot's default.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class DiaryCoverage {
  COVERED,
  NOT_COVERED,
  UNKNOWN,
}
