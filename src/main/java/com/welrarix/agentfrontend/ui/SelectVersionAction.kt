/*
 * Binds one AgentSystemVersionSummary to a selection callback, so calling this no-argument
 * function hands the stored version to it.
 */
package com.welrarix.agentfrontend.ui

import com.welrarix.agentfrontend.models.AgentSystemVersionSummary

internal class SelectVersionAction(
    private val onSelectVersion: (AgentSystemVersionSummary) -> Unit,
    private val version: AgentSystemVersionSummary,
) : () -> Unit {

    override fun invoke() {
        onSelectVersion.invoke(this.version)
    }
}
