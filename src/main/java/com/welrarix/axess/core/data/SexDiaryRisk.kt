/*
 * Turns three yes/no answers about an encounter into advice lines, a headline and an elevated
 * flag. Every advice line depends on a condom not being used.
 */
package com.welrarix.axess.core.data

/** Heuristic risk flags for a logged encounter. */
data class SexDiaryRisk(
    val headline: String,
    val advice: List<String>,
    val elevated: Boolean,
) {
    companion object {
        /**
         * When condomUsed is true, the other two flags are ignored, and the result is the single
         * low-concern fallback line.
         */
        fun from(
            condomUsed: Boolean,
            contraceptionCovered: Boolean,
            prepCovered: Boolean,
        ): SexDiaryRisk {
            val advice = buildList {
                if (!condomUsed) {
                    add("Condom wasn't used — consider an STI test if this was a new or casual partner.")
                }
                if (!condomUsed && !contraceptionCovered) {
                    add("If pregnancy is possible from this encounter, contraception cover is not confirmed. Contact a clinic or pharmacist promptly about emergency contraception; they can advise whether it is appropriate.")
                }
                if (!condomUsed && !prepCovered) {
                    add("PrEP cover wasn't confirmed — use your PrEP tracker status or contact the clinic if unsure.")
                }
            }.ifEmpty { listOf("No extra action flagged from this entry.") }
            // Elevated is read back from the text. Only the fallback line starts with "No extra",
            // so any flagged line makes it true. Rewording either string changes this result.
            val elevated = !advice.first().startsWith("No extra")
            return SexDiaryRisk(
                headline = if (elevated) "Follow-up may help" else "Low concern",
                advice = advice,
                elevated = elevated,
            )
        }
    }
}
