/*
 * Holds one day's cycle-tracking entry, keyed by epochDay, as a serializable value where every
 * field except the day has a default.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to these defaults; nullable flags like flowRecorded keep null apart from
 * false.
 */
@Serializable
data class CycleDayLog(
    val epochDay: Long,
    val flow: FlowLevel = FlowLevel.NONE,
    val pain: Int = 0,
    val symptoms: List<String> = emptyList(),
    val mood: Int? = null,
    val cycleStart: Boolean = false,
    val cycleEnd: Boolean = false,
    val note: String? = null,
    val basalTemperature: String? = null,
    val cervicalMucus: String? = null,
    val ovulationTestResult: String? = null,
    val flowRecorded: Boolean? = null,
    val painRecorded: Boolean? = null,
    val sex: Boolean? = null,
    val condom: Boolean? = null,
)
