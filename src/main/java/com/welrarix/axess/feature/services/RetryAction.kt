package com.welrarix.axess.feature.services

/** Points the screen's retry affordance at [ServicesViewModel.retry]. */
private fun ServicesViewModel.retryAction(): () -> Unit = ::retry
