/*
 * Serializable pair of an optional name and an optional arguments string.
 */
package com.welrarix.agentfrontend.models

import kotlinx.serialization.Serializable

@Serializable
data class ToolFunction(
    val name: String? = null,
    val arguments: String? = null
)
