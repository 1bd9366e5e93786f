/*
 * Holds fixed notice and legend text for period tracking, plus a helper for optional text input.
 */
package com.welrarix.axess.core.data

object PeriodReference {
    const val FERTILITY_NOTICE =
        "Optional observations, stored only on this device. This tracker does not predict ovulation or fertile days and must not be used to decide when sex is safe from pregnancy. Natural family planning guidance and trying-for-pregnancy predictions are not available; further fertility education is planned."

    const val MOOD_LEGEND =
        "1 · Very low; 2 · Low; 3 · Okay; 4 · Good; 5 · Very good. Choose what best describes your mood."

    /**
     * Input is trimmed first, so "  " yields null and " tired " yields "tired".
     */
    fun optionalText(text: String): String? = text.trim().takeIf { it.isNotEmpty() }
}
