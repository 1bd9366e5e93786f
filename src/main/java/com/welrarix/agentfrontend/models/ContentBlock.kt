package com.welrarix.agentfrontend.models

/** A structured part of a reply (a table, a video…), decoded from the runtime's JSON by [type]. */
interface ContentBlock {
    val type: String

    companion object {
        /**
         * Builds the block [map] describes, or null for an unknown type or a malformed block
         * (TableBlock.fromMap throws on a row that is not a list).
         */
        fun fromMap(map: Map<String, Any?>): ContentBlock? = runCatching {
            when (map["type"]) {
                "table" -> TableBlock.fromMap(map)
                "video" -> VideoBlock.fromMap(map)
                else -> null
            }
        }.getOrNull()
    }
}
