/*
 * Turns a per-system key function into an index-based one: invoke looks up items[index] and
 * returns that system's key.
 */
package com.welrarix.agentfrontend.ui

import com.welrarix.agentfrontend.models.AgentSystem
import kotlin.jvm.internal.Lambda

internal class SystemsKey(
    private val key: (AgentSystem) -> Any,
    private val items: List<AgentSystem>,
) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(index: Int): Any =
        this.key.invoke(this.items.get(index))
}
