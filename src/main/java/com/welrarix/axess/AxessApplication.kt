/*
 * Creates the app-wide stores and repositories once, when the process starts, and exposes them as
 * properties that only this class can set. Other code reaches them through the Application object.
 * Analytics is configured in the same step with a composite that wraps a Firebase client and a
 * backend client.
 */
package com.welrarix.axess

import android.app.Application
import com.welrarix.axess.core.analytics.Analytics
import com.welrarix.axess.core.analytics.BackendAnalyticsClient
import com.welrarix.axess.core.analytics.CompositeAnalyticsClient
import com.welrarix.axess.core.analytics.FirebaseAnalyticsClient
import com.welrarix.axess.core.data.ContentRepository
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.data.TrackerStore
import com.welrarix.axess.core.data.WagtailContentRepository
import com.welrarix.axess.core.demo.DemoCoordinator
import com.welrarix.axess.feature.services.ApiClinicRepository
import com.welrarix.axess.feature.services.ClinicRepository

class AxessApplication : Application() {
    /**
     * These are lateinit, so reading any of them before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onboardingStore: OnboardingStore
        private set
    lateinit var trackerStore: TrackerStore
        private set
    lateinit var contentRepository: ContentRepository
        private set
    lateinit var clinicRepository: ClinicRepository
        private set
    lateinit var demoCoordinator: DemoCoordinator
        private set

    override fun onCreate() {
        super.onCreate()
        onboardingStore = OnboardingStore(this)
        trackerStore = TrackerStore(this)
        contentRepository = WagtailContentRepository()
        clinicRepository = ApiClinicRepository()
        // This must come after trackerStore is assigned, because the coordinator is built from
        // that same store instance.
        demoCoordinator = DemoCoordinator(trackerStore)
        Analytics.configure(CompositeAnalyticsClient(listOf(
            FirebaseAnalyticsClient(this),
            BackendAnalyticsClient(this),
        )))
    }
}
