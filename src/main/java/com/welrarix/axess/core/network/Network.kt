package com.welrarix.axess.core.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.welrarix.axess.core.AppConfig
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Single, process-wide networking stack. kotlinx.serialization decodes the
 * JSON payloads; OkHttp logs requests at BASIC level.
 */
object Network {

    private val json = Json {
        ignoreUnknownKeys = true   // tolerate extra fields
        coerceInputValues = true   // null → default for non-null fields
    }

    private val okHttp = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC logs only method, URL, status and timing, never headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    /**
     * Retrofit rejects a base URL not ending in '/'; relative paths such as api/v2/pages/ resolve
     * beneath it.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(AppConfig.BASE_URL)
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /**
     * Both services share one OkHttp client and one JSON converter.
     */
    val wagtailApi: WagtailApi = retrofit.create(WagtailApi::class.java)
    val appApi: AppApi = retrofit.create(AppApi::class.java)
}
