/*
 * Turns a per-version key function into an index-based one: invoke reads items[index] and returns
 * the key computed for that version.
 */
package com.welrarix.agentfrontend.ui

import com.welrarix.agentfrontend.models.AgentSystemVersionSummary
import kotlin.jvm.internal.Lambda

internal class VersionsKey(
    private val key: (AgentSystemVersionSummary) -> Any,
    private val items: List<AgentSystemVersionSummary>,
) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(index: Int): Any =
        this.key.invoke(this.items.get(index))
}
