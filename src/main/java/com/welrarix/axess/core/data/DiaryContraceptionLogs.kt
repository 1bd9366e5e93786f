/*
 * Holds the diary logs for each tracker type, all empty by default.
 */
package com.welrarix.axess.core.data

data class DiaryContraceptionLogs(
    val coc: List<CocPillLog> = emptyList(),
    val pop: List<PopPillLog> = emptyList(),
    val chc: List<CHCLog> = emptyList(),
    val depo: List<DepoInjection> = emptyList(),
)
