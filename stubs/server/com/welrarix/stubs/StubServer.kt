// Stand-in for the app's backend at https://www.health-service.example/ (which can't be reached
// here): one in-process HTTP server on this machine, serving the Wagtail pages API, the app API and
// the voice endpoints from the data files in stubs/server/data. Tests start it with
// StubServer.start(); `main` runs it on its own for a manual start. What the app posted and
// failures are reached through /__stub/ control paths, so every class loader sees one server.
package com.welrarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The local server. One runs per JVM: [start] reuses a running one that [BASE_URL_PROPERTY] names,
 * so tests in different class loaders (Robolectric sandboxes, plain JUnit) share it, and they read
 * what it recorded or make it fail through its /__stub/ control paths.
 */
object StubServer {
    /** The system property that core/AppConfig reads for its base URL. */
    const val BASE_URL_PROPERTY = "axess.baseUrl"

    /** Where the agent runtime (chat) handler is mounted; voice has its own, longer path. */
    const val AGENT_RUNTIME_PATH = "/api/agent-runtime/"

    private var server: HttpServer? = null

    /**
     * Starts the server unless one runs already, points [BASE_URL_PROPERTY] at it and returns its
     * base URL, ending in "/". Call it before anything reads core/AppConfig, or let the build set
     * axess.baseUrl and axess.stubPort to a free port first (pom.xml does for the tests). [dataDir]
     * defaults to the property axess.stubData, else stubs/server/data.
     */
    @Synchronized
    fun start(
        dataDir: File = File(System.getProperty("axess.stubData") ?: "stubs/server/data"),
        port: Int = System.getProperty("axess.stubPort")?.toInt() ?: 0,
    ): String {
        System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.startsWith("http://127.0.0.1:") && isStub(it) }?.let { return it }
        val data = StubData.load(dataDir)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val control = ControlHandler()
        mount(http, control, "/__stub/", control)
        mount(http, control, "/", AppHandler(data, control))
        mount(http, control, "/api/agent-runtime/voice/", VoiceHandler(control))
        mount(http, control, AGENT_RUNTIME_PATH, AgentRuntimeStub())
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/".also { System.setProperty(BASE_URL_PROPERTY, it) }
    }

    /** Serves paths under [path] by [handler] (the longest mounted path wins), unless failing. */
    private fun mount(http: HttpServer, control: ControlHandler, path: String, handler: HttpHandler) {
        http.createContext(path) { exchange ->
            try {
                val status = control.failure(exchange.path)
                if (status != null) exchange.error(status, "Stub failure") else handler.handle(exchange)
            } catch (e: Exception) {
                runCatching { exchange.error(500, e.toString()) }
            } finally {
                exchange.close()
            }
        }
    }

    /** Feedback bodies as the app posted them, oldest first. */
    fun feedback(): List<JsonObject> = recorded("feedback")

    /** Analytics event bodies as the app posted them, oldest first. */
    fun analyticsEvents(): List<JsonObject> = recorded("analytics")

    /** Speech requests as the app posted them ({text, voice_id}), oldest first. */
    fun voiceRequests(): List<JsonObject> = recorded("voice")

    /** Answers every request whose path starts with [pathPrefix] with [status] until [recover]. */
    fun fail(pathPrefix: String, status: Int = 500) {
        control("POST", "fail?path=${URLEncoder.encode(pathPrefix, Charsets.UTF_8)}&status=$status")
    }

    /** Ends every failure set by [fail]. */
    fun recover() {
        control("POST", "recover")
    }

    /** Stops a server this class loader started and clears [BASE_URL_PROPERTY]. */
    @Synchronized
    fun stop() {
        server?.stop(0) ?: return
        server = null
        System.clearProperty(BASE_URL_PROPERTY)
    }

    /** Runs the server until the process ends; prints the base URL. Args: [port] [dataDir]. */
    @JvmStatic
    fun main(args: Array<String>) {
        val dataDir = args.getOrNull(1)?.let(::File)
            ?: File(System.getProperty("axess.stubData") ?: "stubs/server/data")
        println(start(dataDir, args.getOrNull(0)?.toInt() ?: 0))
        Thread.currentThread().join()
    }

    private fun isStub(url: String): Boolean = runCatching { control("GET", "ping", url) == ControlHandler.PING }.getOrDefault(false)

    private fun recorded(kind: String): List<JsonObject> =
        stubJson.parseToJsonElement(control("GET", "recorded/$kind")).jsonArray.map { it.jsonObject }

    private fun control(method: String, path: String, base: String = start()): String {
        val connection = URL("${base}__stub/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 2_000
        connection.readTimeout = 5_000
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }
}

/** The /__stub/ control paths, and what the app posted, kept per server. */
internal class ControlHandler : HttpHandler {
    private val failures = ConcurrentHashMap<String, Int>()
    private val recorded = ConcurrentHashMap<String, MutableList<JsonObject>>()

    fun failure(path: String): Int? =
        if (path.startsWith("/__stub/")) null else failures.entries.firstOrNull { path.startsWith(it.key) }?.value

    fun record(kind: String, body: JsonObject): Int =
        recorded.getOrPut(kind) { CopyOnWriteArrayList() }.let { it += body; it.size }

    override fun handle(exchange: HttpExchange) {
        val query = exchange.query()
        when (exchange.path.removePrefix("/__stub/")) {
            "ping" -> exchange.reply(200, PING.toByteArray(), "text/plain")
            "recorded/feedback", "recorded/analytics", "recorded/voice" ->
                exchange.json(200, JsonArray(recorded[exchange.path.substringAfterLast('/')].orEmpty()))
            "fail" -> {
                failures[query["path"] ?: "/"] = query["status"]?.toIntOrNull() ?: 500
                exchange.reply(204, ByteArray(0), "text/plain")
            }
            "recover" -> {
                failures.clear()
                exchange.reply(204, ByteArray(0), "text/plain")
            }
            else -> exchange.error(404, "Not found")
        }
    }

    companion object {
        const val PING = "axess-stub"
    }
}

internal val stubJson = Json { prettyPrint = false }

/** The request path with repeated slashes collapsed, as a route sees it. */
internal val HttpExchange.path: String get() = requestURI.rawPath.replace(Regex("/{2,}"), "/")

/** The decoded query parameters; a repeated name keeps its last value. */
internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val (name, value) = (pair.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

/** The request body parsed as JSON, or null when it is not JSON. */
internal fun HttpExchange.jsonBody(): JsonElement? =
    runCatching { stubJson.parseToJsonElement(requestBody.readBytes().decodeToString()) }.getOrNull()

internal fun HttpExchange.reply(status: Int, body: ByteArray, contentType: String) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

internal fun HttpExchange.json(status: Int, body: JsonElement) =
    reply(status, stubJson.encodeToString(JsonElement.serializer(), body).toByteArray(), "application/json")

internal fun HttpExchange.error(status: Int, message: String) =
    json(status, buildJsonObject { put("detail", JsonPrimitive(message)) })
