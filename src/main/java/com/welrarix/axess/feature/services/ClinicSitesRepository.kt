package com.welrarix.axess.feature.services

/**
 * Source of the clinic sites.
 */
interface ClinicSitesRepository {
    /**
     * Throwing reports a failure: ClinicSitesState.load turns any non-cancellation exception into
     * LoadState.Failed.
     */
    suspend fun sites(): List<ClinicSite>
}
