/*
 * Holds decoded agent definition summaries and a count, both optional.
 */
package com.welrarix.agentfrontend.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input missing either field.
 */
@Serializable
data class AgentDefinitionsListResponse(
    val results: List<AgentDefinitionSummary>? = null,
    val count: Int? = null
)
