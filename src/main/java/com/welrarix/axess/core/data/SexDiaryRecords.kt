/*
 * Serializes diary entries to a JSON array and parses them back. Before decoding, every entry
 * without an id key gets an id distinct from every numeric id already present.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * JSON encoding of sex diary entries; entries stored without an id get a unique one on decode.
 */
internal object SexDiaryRecords {
    /**
     * encodeDefaults writes fields even when they hold default values, and unknown keys are
     * ignored on read.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun encode(entries: List<SexDiaryEntry>): String =
        json.encodeToString(ListSerializer(SexDiaryEntry.serializer()), entries)

    fun decode(raw: String?): List<SexDiaryEntry> {
        if (raw == null) return emptyList()
        // Any failure, including malformed JSON or a non-object element, yields an empty list
        // rather than an exception.
        return runCatching {
            val array = json.parseToJsonElement(raw).jsonArray
            val explicitIds = array.mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.longOrNull }.toMutableSet()
            val migrated = array.map { element ->
                if (element.jsonObject.containsKey("id")) {
                    element
                } else {
                    // For example, stored ids {5, Long.MIN_VALUE} give the first id-less entry
                    // MIN_VALUE + 1 and the next MIN_VALUE + 2.
                    var id = Long.MIN_VALUE
                    while (!explicitIds.add(id)) id += 1L
                    JsonObject(element.jsonObject + ("id" to JsonPrimitive(id)))
                }
            }
            json.decodeFromString(
                ListSerializer(SexDiaryEntry.serializer()),
                JsonArray(migrated).toString(),
            )
        }.getOrDefault(emptyList())
    }
}
