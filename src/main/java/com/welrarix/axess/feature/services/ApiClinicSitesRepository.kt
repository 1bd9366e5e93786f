/*
 * Works like ApiClinicRepository but for sites: reviewEnabled chooses between the review
 * snapshot's sites and the API's clinicSites list.
 */
package com.welrarix.axess.feature.services

import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.network.AppApi
import com.welrarix.axess.core.network.Network

/** Backend-supplied clinic sites. */
class ApiClinicSitesRepository(
    private val api: AppApi = Network.appApi,
    private val reviewEnabled: Boolean = AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED,
    private val reviewSnapshot: () -> ClinicReviewSnapshot = { ClinicReviewSnapshot.load() }
) : ClinicSitesRepository {
    override suspend fun sites(): List<ClinicSite> =
        if (reviewEnabled) {
            // reviewSnapshot is invoked anew on each sites() call.
            reviewSnapshot().sites()
        } else {
            // The API result is returned as is, with no mapping, unlike clinics().
            api.clinicSites()
        }
}
