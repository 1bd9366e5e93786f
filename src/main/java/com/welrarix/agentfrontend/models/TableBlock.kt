/*
 * Table content block whose fromMap turns a loosely typed map into string headers and rows.
 */
package com.welrarix.agentfrontend.models

data class TableBlock(
    override val type: String = "table",
    val headers: List<String>? = null,
    val rows: List<List<String>>? = null,
) : ContentBlock {
    companion object {
        fun fromMap(map: Map<String, Any?>): TableBlock {
            val headers = (map["headers"] as? List<*>)?.filterIsInstance<String>()
            // A non-list row makes the cast throw; null cells become empty strings.
            val rows = (map["rows"] as? List<*>)?.map {
                (it as List<*>).map { c -> c?.toString() ?: "" }
            }
            return TableBlock(headers = headers, rows = rows)
        }
    }
}
