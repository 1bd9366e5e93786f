package com.welrarix.axess.feature.services

interface ClinicRepository {
    /**
     * This can suspend, so call it from a coroutine.
     */
    suspend fun clinics(): List<Clinic>
}
