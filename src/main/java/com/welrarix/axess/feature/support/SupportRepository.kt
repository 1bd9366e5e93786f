/*
 * Suspending source of support services, implemented by ApiSupportRepository.
 */
package com.welrarix.axess.feature.support

interface SupportRepository {
    suspend fun services(): List<SupportService>
}
