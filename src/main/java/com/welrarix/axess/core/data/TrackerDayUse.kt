/*
 * Defines five labels for classifying how a tracked day was used.
 */
package com.welrarix.axess.core.data

enum class TrackerDayUse { CORRECT, TOLERATED_LAPSE, INTERRUPTION, UNKNOWN, PLANNED_BREAK }
