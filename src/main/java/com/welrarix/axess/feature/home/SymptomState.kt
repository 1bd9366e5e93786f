package com.welrarix.axess.feature.home

/** The symptom checker's state — every stated answer. */
data class SymptomState(
    val redFlag: Boolean = false,
    val discharge: Boolean = false,
    val painPeeing: Boolean = false,
    val pelvicPain: Boolean = false,
    val sores: Boolean = false,
    val pregnancyRisk: Boolean = false,
)
