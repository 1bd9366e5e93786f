/*
 * Holds one profile's stored settings as an immutable value, where every field is optional or
 * starts empty.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, input missing any key still decodes, filling in null or an
 * empty collection.
 */
@Serializable
data class AxessProfileData(
    val methods: List<String>? = null,
    val dates: Map<String, Long> = emptyMap(),
    val patchNumber: Int? = null,
    val miniPillHours: Int? = null,
    val lastTest: LastStiTest? = null,
    val diarySnoozedUntil: Map<Long, Long> = emptyMap(),
    val diaryReminderOff: Set<Long> = emptySet(),
    val prepRegimen: String? = null,
)
