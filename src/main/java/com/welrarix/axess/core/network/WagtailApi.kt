/*
 * Declares two suspending Retrofit calls on the same Wagtail pages endpoint, differing only in the
 * default page type filter and the model each response is decoded into.
 */
package com.welrarix.axess.core.network

import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.STICondition
import com.welrarix.axess.core.model.WagtailListResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Wagtail CMS read API. Pages are listed by type with all fields (`fields=*`)
 * and paged via `offset`/`limit`.
 */
interface WagtailApi {

    /**
     * Each call returns one page of results; to fetch the next page, pass the previous offset plus
     * limit, so offset 20 with the default limit.
     */
    @GET("api/v2/pages/")
    suspend fun appArticles(
        @Query("type") type: String = "axess_app.AppArticlePage",
        @Query("fields") fields: String = "*",
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = DEFAULT_PAGE_SIZE,
    ): WagtailListResponse<AppArticle>

    @GET("api/v2/pages/")
    suspend fun stiConditions(
        @Query("type") type: String = "axess_app.STIConditionPage",
        @Query("fields") fields: String = "*",
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = DEFAULT_PAGE_SIZE,
    ): WagtailListResponse<STICondition>

    companion object {
        const val DEFAULT_PAGE_SIZE = 20
    }
}
