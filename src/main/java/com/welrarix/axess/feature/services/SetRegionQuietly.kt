package com.welrarix.axess.feature.services

import com.welrarix.axess.core.data.OnboardingStore

/**
 * Persists the selected region tab; a failed write is ignored.
 */
private suspend fun OnboardingStore.setRegionQuietly(next: String) {
    // Any exception from setRegion is swallowed, so the caller carries on with the new tab whether
    // or not the write succeeded.
    runCatching { setRegion(next) }
}
