/*
 * Supplies clinics either from a review snapshot or from the backend, chosen by the reviewEnabled
 * flag fixed at construction.
 */
package com.welrarix.axess.feature.services

import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.network.AppApi
import com.welrarix.axess.core.network.Network

/**
 * Every dependency has a default, so callers can construct it with no arguments or pass
 * substitutes.
 */
class ApiClinicRepository(
    private val api: AppApi = Network.appApi,
    private val reviewEnabled: Boolean = AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED,
    private val reviewSnapshot: () -> ClinicReviewSnapshot = { ClinicReviewSnapshot.load() }
) : ClinicRepository {
    override suspend fun clinics(): List<Clinic> =
        if (reviewEnabled) {
            // The snapshot loader runs again on every call.
            reviewSnapshot().clinics()
        } else {
            // Requests providers of type "clinic" and converts each with toClinic, keeping their
            // order.
            api.serviceProviders("clinic").map { it.toClinic() }
        }
}
