/*
 * Serializable list metadata whose JSON "total_count" field may be absent, giving null.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WagtailListMeta(
    @SerialName("total_count") val totalCount: Int? = null,
)
