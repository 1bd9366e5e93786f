/*
 * Turns a per-system content-type function into an index-based one: invoke fetches items[index]
 * and returns its content type.
 */
package com.welrarix.agentfrontend.ui

import com.welrarix.agentfrontend.models.AgentSystem
import kotlin.jvm.internal.Lambda

internal class SystemsContentType(
    private val contentType: (AgentSystem) -> Any?,
    private val items: List<AgentSystem>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    /**
     * An index outside the list throws from List.get.
     */
    override fun invoke(index: Int): Any? =
        this.contentType.invoke(this.items.get(index))
}
