package com.welrarix.axess.feature.welcome

import com.welrarix.axess.core.data.OnboardingStore

/**
 * Any exception from setLanguage is swallowed, so a failed save returns normally.
 */
private suspend fun welcomeOnOpenSaveLanguage(store: OnboardingStore, code: String) {
    runCatching { store.setLanguage(code) }
}

private suspend fun welcomeScreenSaveLanguage(store: OnboardingStore, code: String) {
    runCatching { store.setLanguage(code) }
}

/**
 * runCatching also catches CancellationException, so a cancelled write does not propagate from
 * here.
 */
private suspend fun welcomeScreenAcknowledge(store: OnboardingStore, acknowledged: Boolean) {
    runCatching { store.setPrivacyAcknowledged(acknowledged) }
}

private suspend fun privacyScreenAcknowledge(store: OnboardingStore) {
    runCatching { store.setPrivacyAcknowledged(true) }
}

// A failed write is ignored; the user always gets past the gate.
private suspend fun privacyGateAcknowledge(store: OnboardingStore, onContinue: () -> Unit) {
    runCatching { store.setPrivacyAcknowledged(true) }
    onContinue()
}
