package com.welrarix.axess.core.data

/** One day's entry. Everything is optional — a log can be empty. */
data class AxessDay(
    val bleeding: FlowLevel? = null,
    val pain: Int? = null,
    val symptoms: List<String> = emptyList(),
    val mood: Int? = null,
    val pill: PillMark? = null,
    val prep: Boolean = false,
    val sex: Boolean = false,
    val condom: Boolean? = null,
    val threads: ThreadMark? = null,
) {
    val bled: Boolean get() = bleeding != null && bleeding != FlowLevel.NONE

    /**
     * Compared against all defaults, so prep and sex false with no symptoms still count as empty.
     * A new field needs a default.
     */
    val isEmpty get() = this == AxessDay()
}
