/*
 * Turns the symptom checker's answers into one of five outcomes, each pairing a title and text
 * string resource with a tone and the keys of the help to show.
 */
package com.welrarix.axess.feature.home

import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessTone

/**
 * The result the symptom checker hands back — what to do, and which help to
 * surface.
 */
enum class SymptomResult(
    val title: Int,
    val text: Int,
    val tone: AxessTone,
    /** The help to surface for this result. */
    val actions: List<String>,
) {
    URGENT(R.string.symptoms_result_urgent, R.string.symptoms_result_urgent_text, AxessTone.INK, listOf("urgent")),
    ACT_QUICKLY(R.string.symptoms_result_quick, R.string.symptoms_result_quick_text, AxessTone.GRAPE, listOf("ec", "book")),
    SOON(R.string.symptoms_result_soon, R.string.symptoms_result_soon_text, AxessTone.ROSE, listOf("book")),
    TEST(R.string.symptoms_result_test, R.string.symptoms_result_test_text, AxessTone.PETAL, listOf("kit", "book")),
    NOTHING(R.string.symptoms_result_none, R.string.symptoms_result_none_text, AxessTone.SOFT, listOf("kit")),
    ;

    companion object {
        /**
         * Checks run in order and the first match wins: urgent comes before everything, then
         * pregnancy, then pain or bleeding. For example, {"pain", "pregnancy"} gives ACT_QUICKLY.
         */
        fun of(urgent: Boolean, on: Set<String>): SymptomResult = when {
            urgent -> URGENT
            "pregnancy" in on -> ACT_QUICKLY
            "pain" in on || "bleeding" in on -> SOON
            // Any other answer, even a key not listed above, still leads to a test, and only an
            // empty set gives NOTHING.
            on.isNotEmpty() -> TEST
            else -> NOTHING
        }
    }
}
