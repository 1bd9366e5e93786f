/*
 * Grades daily bleeding from none to very heavy. Each grade has a short display label and a longer
 * description for the user, both chosen by exhaustive when expressions.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class FlowLevel {
  NONE,
  SPOTTING,
  LIGHT,
  MEDIUM,
  HEAVY,
  VERY_HEAVY;

  val label: String
    get() = when (this) {
      NONE -> "No flow"
      SPOTTING -> "Spotting"
      LIGHT -> "Light"
      MEDIUM -> "Medium"
      HEAVY -> "Heavy"
      VERY_HEAVY -> "Very heavy"
    }
  /**
   * The descriptions tie each grade to how long protection lasts. Only VERY_HEAVY mentions that
   * medical attention may be needed.
   */
  val explanation: String
    get() = when (this) {
      NONE -> "No bleeding today."
      SPOTTING -> "Very minimal blood, only when wiping or a few drops."
      LIGHT -> "Small amount, pad/tampon lasts 6–8 hours."
      MEDIUM -> "Pad/tampon needs changing every 3–4 hours."
      HEAVY -> "Pad/tampon saturates in 1–2 hours, possible clots."
      VERY_HEAVY -> "Soaking protection in less than 1 hour, large clots. Medical attention may be needed."
    }
}
