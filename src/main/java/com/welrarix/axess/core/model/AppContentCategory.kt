/*
 * Serializable pair of slug and label, both defaulting to empty strings.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppContentCategory(
    val slug: String = "",
    val label: String = "",
)
