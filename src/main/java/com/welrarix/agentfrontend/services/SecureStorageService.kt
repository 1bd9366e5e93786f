package com.welrarix.agentfrontend.services

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welrarix.agentfrontend.models.ContentBlock
import com.welrarix.agentfrontend.models.Message
import com.welrarix.agentfrontend.models.MessageMetadata
import com.welrarix.agentfrontend.models.MessageRole
import com.welrarix.agentfrontend.models.MessageType
import com.welrarix.agentfrontend.models.TableBlock
import com.welrarix.agentfrontend.models.VideoBlock
import com.welrarix.agentfrontend.networking.toAny
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The default [StorageService]: the keys in [secureKeys] (the anonymous tokens) live in the
 * app-private preferences file [SECURE_PREFS], every other key in [PREFS], and the chat history in
 * the SQLite database [HISTORY_DB]. Every key and history row is scoped by [scope].
 */
class SecureStorageService(
    context: Context,
    private val scope: String,
    private val secureKeys: Set<String>,
) : StorageService {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val securePrefs = appContext.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE)
    private val history = HistoryDb(appContext)

    private fun prefsFor(key: String) = if (key in secureKeys) securePrefs else prefs

    override fun getString(key: String): String? = prefsFor(key).getString("$scope/$key", null)

    override fun putString(key: String, value: String?) {
        prefsFor(key).edit().apply { if (value == null) remove("$scope/$key") else putString("$scope/$key", value) }.apply()
    }

    override fun loadHistory(conversationId: String): List<Message> =
        history.readableDatabase.query(
            "messages", null, "scope = ? AND conversation = ?", arrayOf(scope, conversationId),
            null, null, "timestamp, rowid",
        ).use { c ->
            fun s(name: String) = c.getString(c.getColumnIndexOrThrow(name))
            buildList {
                while (c.moveToNext()) {
                    val blocks = s("blocks")?.let { j ->
                        (Json.parseToJsonElement(j) as JsonArray).mapNotNull { b ->
                            @Suppress("UNCHECKED_CAST")
                            ContentBlock.fromMap(b.toAny() as Map<String, Any?>)
                        }
                    }
                    val metadata = MessageMetadata(blocks, s("tool_name"), s("action_label"), s("arguments"))
                    add(
                        Message(
                            id = s("id"),
                            role = MessageRole.valueOf(s("role")),
                            type = MessageType.valueOf(s("type")),
                            content = s("content"),
                            timestamp = Date(c.getLong(c.getColumnIndexOrThrow("timestamp"))),
                            metadata = metadata.takeIf { it != MessageMetadata() },
                        ),
                    )
                }
            }
        }

    override fun saveMessage(conversationId: String, message: Message) {
        val values = ContentValues().apply {
            put("id", message.id)
            put("scope", scope)
            put("conversation", conversationId)
            put("role", message.role.name)
            put("type", message.type.name)
            put("content", message.content)
            put("timestamp", message.timestamp.time)
            put("tool_name", message.metadata?.toolName)
            put("action_label", message.metadata?.actionLabel)
            put("arguments", message.metadata?.arguments)
            put("blocks", message.metadata?.contentBlocks?.let { blocks -> JsonArray(blocks.mapNotNull(::blockJson)).toString() })
        }
        history.writableDatabase.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** A block as the runtime sends it, so [ContentBlock.fromMap] reads it back. */
    private fun blockJson(block: ContentBlock): JsonObject? = when (block) {
        is TableBlock -> buildJsonObject {
            put("type", JsonPrimitive(block.type))
            block.headers?.let { h -> put("headers", JsonArray(h.map(::JsonPrimitive))) }
            block.rows?.let { r -> put("rows", JsonArray(r.map { row -> JsonArray(row.map(::JsonPrimitive)) })) }
        }
        is VideoBlock -> buildJsonObject {
            put("type", JsonPrimitive(block.type))
            put("url", JsonPrimitive(block.url))
            put("title", JsonPrimitive(block.title))
            put("caption", JsonPrimitive(block.caption))
            put("thumbnailUrl", JsonPrimitive(block.thumbnailUrl))
            put("autoplay", JsonPrimitive(block.autoplay))
            put("mimeType", JsonPrimitive(block.mimeType))
        }
        else -> null
    }

    private class HistoryDb(context: Context) : SQLiteOpenHelper(context, HISTORY_DB, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE messages (id TEXT PRIMARY KEY, scope TEXT NOT NULL, conversation TEXT NOT NULL, " +
                    "role TEXT NOT NULL, type TEXT NOT NULL, content TEXT NOT NULL, timestamp INTEGER NOT NULL, " +
                    "tool_name TEXT, action_label TEXT, arguments TEXT, blocks TEXT)",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        /** Plain preferences (the current conversation). */
        const val PREFS = "agent_frontend"
        /** Preferences holding the anonymous tokens. */
        const val SECURE_PREFS = "agent_frontend_secure"
        /** The local chat history. */
        const val HISTORY_DB = "agent_local_history.db"

        /** The storage for one agent ([scope]), keeping [anonymousTokenKeys] apart as secrets. */
        fun makeDefault(context: Context, scope: String, anonymousTokenKeys: Set<String>): StorageService =
            SecureStorageService(context, scope, anonymousTokenKeys)
    }
}
