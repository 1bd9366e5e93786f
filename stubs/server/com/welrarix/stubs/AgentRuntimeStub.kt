// Stand-in for the agent runtime (the chat server) that com.welrarix.agentfrontend's APIClient
// talks to under <base>/api/agent-runtime/: it issues anonymous tokens, lists one agent system with
// one version, opens conversations and answers each message with a reply built from that message,
// streamed as server-sent events in several chunks (with a table content block of the message's
// words when the message asks for a table). No model runs: the reply only reflects the message.
// Mount it with server.createContext("/api/agent-runtime/", AgentRuntimeStub()); it reads paths
// relative to the context it is mounted on, and a longer context (e.g. .../voice/) takes precedence.
package com.welrarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * `POST auth/anonymous/` → `{token}`; with that Bearer token: `GET systems/`,
 * `POST conversations/` `{agent, system, version, topic, tags}` → `{id}`, and
 * `POST conversations/<id>/messages/` `{content}` → `text/event-stream` of `data: {type…}` events
 * (`delta`, `content_blocks`, then `done`). [chunkDelayMillis] spaces the chunks.
 */
class AgentRuntimeStub(private val chunkDelayMillis: Long = 30) : HttpHandler {
    private val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val conversations = ConcurrentHashMap<String, JsonObject>()

    override fun handle(exchange: HttpExchange) {
        exchange.use { ex ->
            val path = ex.requestURI.path.removePrefix(ex.httpContext.path).trim('/')
            val post = ex.requestMethod == "POST"
            if (post && path == "auth/anonymous") {
                val token = "anon-" + UUID.randomUUID()
                tokens.add(token)
                return ex.json(200, buildJsonObject { put("token", JsonPrimitive(token)) })
            }
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (bearer == null || bearer !in tokens) return ex.json(401, error("Unknown or missing token"))
            val parts = path.split('/')
            when {
                !post && path == "systems" -> ex.json(200, SYSTEMS)
                post && path == "conversations" -> {
                    val id = UUID.randomUUID().toString()
                    conversations[id] = ex.body()
                    ex.json(201, buildJsonObject { put("id", JsonPrimitive(id)) })
                }
                post && parts.size == 3 && parts[0] == "conversations" && parts[2] == "messages" -> {
                    val conversation = conversations[parts[1]] ?: return ex.json(404, error("No such conversation"))
                    reply(ex, ex.body()["content"]?.jsonPrimitive?.contentOrNull.orEmpty(), conversation)
                }
                else -> ex.json(404, error("Not found"))
            }
        }
    }

    /** Streams the reply to [message]: its words counted and echoed, a table of them on request. */
    private fun reply(ex: HttpExchange, message: String, conversation: JsonObject) {
        val words = Regex("[\\p{L}\\p{N}']+").findAll(message).map { it.value }.toList()
        val topic = conversation["topic"]?.jsonPrimitive?.contentOrNull
        val intro = buildString {
            append("You asked: **").append(message.trim()).append("**\n\n")
            append("Your message has ${words.size} word${if (words.size == 1) "" else "s"}")
            words.maxByOrNull { it.length }?.let { append(", the longest being “").append(it).append("”") }
            append(".")
            if (topic != null) append(" This conversation is about ").append(topic.replace('_', ' ')).append(".")
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun send(event: JsonObject) {
            out.write("data: $event\n\n".toByteArray())
            out.flush()
            Thread.sleep(chunkDelayMillis)
        }
        fun deltas(text: String) = Regex("\\s*\\S+\\s*").findAll(text).map { it.value }.chunked(3).forEach { piece ->
            send(buildJsonObject { put("type", JsonPrimitive("delta")); put("text", JsonPrimitive(piece.joinToString(""))) })
        }
        deltas(intro)
        if (message.contains("table", ignoreCase = true)) {
            deltas("\n\nHere are your words in a table:")
            send(
                buildJsonObject {
                    put("type", JsonPrimitive("content_blocks"))
                    put("blocks", JsonArray(listOf(buildJsonObject {
                        put("type", JsonPrimitive("table"))
                        put("headers", JsonArray(listOf(JsonPrimitive("Word"), JsonPrimitive("Letters"))))
                        put("rows", JsonArray(words.map { JsonArray(listOf(JsonPrimitive(it), JsonPrimitive(it.length))) }))
                    })))
                },
            )
        }
        send(buildJsonObject { put("type", JsonPrimitive("done")) })
    }

    private fun error(message: String) = buildJsonObject { put("error", JsonPrimitive(message)) }

    private fun HttpExchange.body(): JsonObject =
        runCatching { Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject }.getOrElse { JsonObject(emptyMap()) }

    private fun HttpExchange.json(status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private companion object {
        val SYSTEMS = buildJsonObject {
            put("results", JsonArray(listOf(buildJsonObject {
                put("slug", JsonPrimitive("default-agent"))
                put("name", JsonPrimitive("Local agent"))
                put("versions", JsonArray(listOf(buildJsonObject { put("version", JsonPrimitive("1")) })))
            })))
            put("count", JsonPrimitive(1))
        }
    }
}
