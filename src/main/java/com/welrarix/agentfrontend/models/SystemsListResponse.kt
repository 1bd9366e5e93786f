/*
 * Serializable list of agent systems plus a count, each null when omitted.
 */
package com.welrarix.agentfrontend.models

import kotlinx.serialization.Serializable

@Serializable
data class SystemsListResponse(
    val results: List<AgentSystem>? = null,
    val count: Int? = null,
)
