// Stand-in for the backend's Wagtail pages API (api/v2/pages/) and app API (api/app/v1/…,
// api/get-service-providers/): answers are computed from the request over the data files in
// stubs/server/data; feedback and analytics posts are kept for tests to read
// back (StubServer.feedback / analyticsEvents).
package com.welrarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The data files, read once at start. */
internal class StubData(
    /** Wagtail pages by page type (app_label.ModelName). */
    val pages: Map<String, List<JsonObject>>,
    val serviceProviders: List<JsonObject>,
    val supportServices: JsonArray,
    val clinicSites: JsonArray,
    val config: JsonObject,
) {
    companion object {
        fun load(dir: File): StubData {
            fun read(name: String) = stubJson.parseToJsonElement(File(dir, name).readText())
            return StubData(
                pages = read("wagtail_pages.json").jsonObject.mapValues { (_, v) -> v.jsonArray.map { it.jsonObject } },
                serviceProviders = read("service_providers.json").jsonArray.map { it.jsonObject },
                supportServices = read("support_services.json").jsonArray,
                clinicSites = read("clinic_sites.json").jsonArray,
                config = read("config.json").jsonObject,
            )
        }
    }
}

/** Routes the Wagtail and app API paths; anything else is 404. */
internal class AppHandler(private val data: StubData, private val control: ControlHandler) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val get = exchange.requestMethod == "GET"
        val post = exchange.requestMethod == "POST"
        when (exchange.path) {
            "/api/v2/pages/" -> if (get) pages(exchange) else exchange.error(405, "Method not allowed")
            "/api/app/v1/config/" -> if (get) exchange.json(200, data.config) else exchange.error(405, "Method not allowed")
            "/api/app/v1/support-services/" -> if (get) exchange.json(200, data.supportServices) else exchange.error(405, "Method not allowed")
            "/api/app/v1/clinic-sites/" -> if (get) exchange.json(200, data.clinicSites) else exchange.error(405, "Method not allowed")
            "/api/get-service-providers/" -> if (get) serviceProviders(exchange) else exchange.error(405, "Method not allowed")
            "/api/app/v1/feedback/" -> if (post) record(exchange, "feedback", required = null) else exchange.error(405, "Method not allowed")
            "/api/app/v1/analytics/" -> if (post) record(exchange, "analytics", required = "event_name") else exchange.error(405, "Method not allowed")
            else -> exchange.error(404, "Not found")
        }
    }

    /**
     * Lists pages of the given type (all types when absent), optionally of one locale, sliced by
     * offset/limit, each with id, meta and title plus the requested fields ("*" for all).
     */
    private fun pages(exchange: HttpExchange) {
        val query = exchange.query()
        val type = query["type"]
        if (type != null && type !in data.pages) return exchange.json(400, message("type doesn't exist"))
        val offset = query["offset"]?.toIntOrNull() ?: if ("offset" in query) -1 else 0
        val limit = query["limit"]?.toIntOrNull() ?: if ("limit" in query) -1 else 20
        if (offset < 0 || limit < 0) return exchange.json(400, message("offset and limit must be positive integers"))
        val matching = data.pages.filterKeys { type == null || it == type }.flatMap { (pageType, items) ->
            items.map { page -> withMeta(page, pageType) }
        }.filter { page ->
            val locale = query["locale"] ?: return@filter true
            (page["meta"]?.jsonObject?.get("locale")?.jsonPrimitive?.contentOrNull ?: "en") == locale
        }
        val fields = query["fields"]?.split(',')?.map(String::trim)?.filter(String::isNotEmpty)
        val items = matching.drop(offset).take(limit).map { page ->
            if (fields == null || "*" in fields) page
            else JsonObject(page.filterKeys { it in setOf("id", "meta", "title") || it in fields })
        }
        exchange.json(200, buildJsonObject {
            put("meta", buildJsonObject { put("total_count", JsonPrimitive(matching.size)) })
            put("items", JsonArray(items))
        })
    }

    private fun withMeta(page: JsonObject, pageType: String): JsonObject {
        val meta = page["meta"]?.jsonObject.orEmpty() + ("type" to JsonPrimitive(pageType))
        return JsonObject(page + ("meta" to JsonObject(meta)))
    }

    /** Providers of the requested type (all when no type is given). */
    private fun serviceProviders(exchange: HttpExchange) {
        val type = exchange.query()["type"]
        exchange.json(200, JsonArray(data.serviceProviders.filter { provider ->
            type == null || provider["type"]?.jsonPrimitive?.contentOrNull == type
        }))
    }

    /**
     * Keeps a posted JSON object exactly as sent and answers 201; a body that is no JSON object, a
     * blank [required] key or a rating outside 1..5 is refused with 400.
     */
    private fun record(exchange: HttpExchange, kind: String, required: String?) {
        val body = exchange.jsonBody() as? JsonObject ?: return exchange.error(400, "Expected a JSON object")
        if (required != null && (body[required] as? JsonPrimitive)?.contentOrNull.isNullOrBlank()) {
            return exchange.error(400, "$required is required")
        }
        val rating = body["rating"]
        if (rating != null && rating != JsonNull && ((rating as? JsonPrimitive)?.intOrNull ?: 0) !in 1..5) {
            return exchange.error(400, "rating must be 1 to 5")
        }
        exchange.json(201, buildJsonObject { put("id", JsonPrimitive(control.record(kind, body))) })
    }

    private fun message(text: String): JsonElement = buildJsonObject { put("message", JsonPrimitive(text)) }
}
