package com.welrarix.axess.core

/**
 * Endpoint configuration.
 */
object AppConfig {
    /**
     * Site origin. The voice endpoint is derived from it. Keep the trailing slash. The system
     * property axess.baseUrl points it at another server, such as the local stand-in.
     */
    val BASE_URL = System.getProperty("axess.baseUrl") ?: "https://www.health-service.example/"

    /** App-mobile API root, appended to [BASE_URL]. */
    const val APP_API_PREFIX = "api/app/v1/"

    /** Wagtail pages API path. */
    const val PAGES_PATH = "api/v2/pages/"

    /**
     * Streamed-audio TTS root, derived from [BASE_URL].
     */
    val VOICE_TTS_BASE: String
        get() = BASE_URL.trimEnd('/') + "/api/agent-runtime/voice/"
}
