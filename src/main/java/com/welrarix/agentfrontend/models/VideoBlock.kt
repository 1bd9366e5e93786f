/*
 * Describes a video content block whose type is fixed to "video", and builds one from an untyped
 * key-value map.
 */
package com.welrarix.agentfrontend.models

data class VideoBlock(
    override val type: String = "video",
    val url: String = "",
    val title: String? = null,
    val caption: String? = null,
    val thumbnailUrl: String? = null,
    val autoplay: Boolean = false,
    val mimeType: String? = null
) : ContentBlock {
    companion object {
        /**
         * Each entry is read with a safe cast, so a missing or wrongly typed value becomes an
         * empty url, false autoplay or null rather than throwing.
         */
        fun fromMap(map: Map<String, Any?>): VideoBlock {
            return VideoBlock(
                url = map["url"] as? String ?: "",
                title = map["title"] as? String,
                caption = map["caption"] as? String,
                thumbnailUrl = map["thumbnailUrl"] as? String,
                autoplay = map["autoplay"] as? Boolean ?: false,
                mimeType = map["mimeType"] as? String
            )
        }
    }
}
