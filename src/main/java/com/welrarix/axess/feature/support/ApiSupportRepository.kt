/*
 * Supplies support services from the bundled review content when internal review is enabled, and
 * from the API otherwise.
 */
package com.welrarix.axess.feature.support

import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.data.ReviewContentBundle
import com.welrarix.axess.core.network.AppApi
import com.welrarix.axess.core.network.Network

class ApiSupportRepository internal constructor(
    private val api: AppApi = Network.appApi,
    private val internalReviewEnabled: Boolean = AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED,
    private val reviewBundle: () -> ReviewContentBundle = { ReviewContentBundle.load() }
) : SupportRepository {
    override suspend fun services(): List<SupportService> {
        if (internalReviewEnabled) {
            return reviewBundle().supportServices
        }
        return api.supportServices()
    }
}
