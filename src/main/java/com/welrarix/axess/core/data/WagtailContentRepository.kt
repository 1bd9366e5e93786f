/*
 * Supplies STI conditions and app articles from a bundled review set when internal review is
 * enabled, and otherwise from the Wagtail API. The API path goes through allPages, which fetches
 * pages of 20 at growing offsets until the reported total is reached or a short page arrives.
 */
package com.welrarix.axess.core.data

import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.STICondition
import com.welrarix.axess.core.network.Network
import com.welrarix.axess.core.network.WagtailApi
import com.welrarix.axess.core.model.WagtailListResponse
import java.io.IOException

class WagtailContentRepository internal constructor(
    private val api: WagtailApi = Network.wagtailApi,
    private val internalReviewEnabled: Boolean = AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED,
    private val reviewBundle: () -> ReviewContentBundle = { ReviewContentBundle.load() },
) : ContentRepository {
    override suspend fun stiConditions(): List<STICondition> =
        if (internalReviewEnabled) {
            reviewBundle().conditions
        } else {
            allPages { offset, pageSize ->
                api.stiConditions(offset = offset, limit = pageSize)
            }
        }

    override suspend fun appArticles(): List<AppArticle> =
        if (internalReviewEnabled) {
            reviewBundle().articles
        } else {
            allPages { offset, pageSize ->
                api.appArticles(offset = offset, limit = pageSize)
            }
        }

    private suspend fun <T> allPages(
        fetch: suspend (offset: Int, limit: Int) -> WagtailListResponse<T>,
    ): List<T> {
        val results = mutableListOf<T>()
        var expectedCount: Int? = null
        val pageSize = 20

        do {
            // The offset is the count gathered so far, so each request picks up where the previous
            // page ended.
            val response = fetch(results.size, pageSize)
            // A page without meta keeps the last known total, and a newer total replaces it.
            response.meta?.totalCount?.let { expectedCount = it }
            results += response.items
            val expected = expectedCount
            // With a total of 45, fetches at offsets 0, 20 and 40 give 45 items and stop; with no
            // total, a page of under 20 items ends the loop.
            val done = if (expected != null) {
                results.size >= expected
            } else {
                response.items.size < pageSize
            }

            if (done) {
                return results
            }
            // An empty page before the end would repeat the same offset forever, so the loop
            // throws instead.
            if (response.items.isEmpty()) {
                throw IOException("Incomplete Wagtail content response")
            }
        } while (true)
    }
}
