package com.welrarix.axess.feature.track

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Injection point for [AxessTrackingViewModel]. */
val LocalAxessTracking: ProvidableCompositionLocal<AxessTrackingViewModel> = staticCompositionLocalOf {
    // Fails fast when this is read with no provider above it.
    error("No AxessTrackingViewModel provided")
}
