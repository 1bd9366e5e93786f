/*
 * Serializable generic wrapper pairing a list of items with optional list metadata, null when
 * absent.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WagtailListResponse<T>(
    val items: List<T>,
    val meta: WagtailListMeta? = null,
)
