package com.welrarix.axess.core.data

/**
 * The inputs the tracking snapshot is built from. An empty list means that
 * source has no data.
 */
data class AxessSources(
    val cycle: List<CycleDayLog> = emptyList(),
    val coc: List<CocPillLog> = emptyList(),
    val pop: List<PopPillLog> = emptyList(),
    val prep: List<PrepDoseLog> = emptyList(),
    val threads: List<ThreadCheckLog> = emptyList(),
    val depo: List<DepoInjection> = emptyList(),
    val diary: List<SexDiaryEntry> = emptyList(),
    val profile: AxessProfileData = AxessProfileData(),
    val legacyMethods: Set<String> = emptySet(),
    val threadDevice: ThreadDevice? = null,
)
