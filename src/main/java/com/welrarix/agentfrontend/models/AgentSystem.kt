package com.welrarix.agentfrontend.models

import kotlinx.serialization.Serializable

/** An agent system the runtime offers, with its published versions. */
@Serializable
data class AgentSystem(
    val slug: String,
    val name: String? = null,
    val versions: List<AgentSystemVersionSummary> = emptyList(),
)

/** One published version of an [AgentSystem]. */
@Serializable
data class AgentSystemVersionSummary(
    val version: String,
    val label: String? = null,
)

/** An agent definition as the runtime lists it. */
@Serializable
data class AgentDefinitionSummary(
    val slug: String? = null,
    val name: String? = null,
)
