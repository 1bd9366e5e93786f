/*
 * Serializable metadata holding a type string, empty by default, and an optional slug.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WagtailMeta(
    val type: String = "",
    val slug: String? = null,
)
