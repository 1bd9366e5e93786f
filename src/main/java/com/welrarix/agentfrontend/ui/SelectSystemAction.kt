/*
 * Binds one AgentSystem to a selection callback, so invoking this action passes that system to it.
 */
package com.welrarix.agentfrontend.ui

import com.welrarix.agentfrontend.models.AgentSystem

internal class SelectSystemAction(
    private val onSelectSystem: (AgentSystem) -> Unit,
    private val system: AgentSystem,
) : () -> Unit {

    override fun invoke() {
        onSelectSystem.invoke(this.system)
    }
}
