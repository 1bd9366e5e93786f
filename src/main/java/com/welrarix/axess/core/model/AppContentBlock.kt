/*
 * Pairs a type string with a raw JSON value and reads that value back as text, a list or an object
 * field.
 */
package com.welrarix.axess.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

@Serializable
data class AppContentBlock(
    val type: String = "",
    val value: JsonElement = JsonNull,
) {
    val text: String get() = value.contentText()

    /**
     * A value that is not an array gives a one-element list holding its text.
     */
    val items: List<String>
        get() = (value as? JsonArray)?.map { it.contentText() } ?: listOf(text)

    /**
     * Gives an empty string when the value is not an object or has no entry under name.
     */
    fun field(name: String): String = ((value as? JsonObject)?.get(name)?.contentText()).orEmpty()
}
