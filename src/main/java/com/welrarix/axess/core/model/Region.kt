/*
 * A serializable region with an id and a display label.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Region(
    val id: String,
    val label: String,
)
