/*
 * One FirebaseAnalytics instance, fetched at construction, serves both methods: setDimensions
 * overwrites three user properties on each call, and log builds a fresh parameter bundle for each
 * event.
 */
package com.welrarix.axess.core.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder

/** Forwards events to Firebase Analytics; dimensions become user properties. */
class FirebaseAnalyticsClient(context: Context) : AnalyticsClient {
    private val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun setDimensions(dimensions: AnalyticsDimensions) {
        // A null region or age group clears that user property rather than being skipped.
        firebase.setUserProperty("region", dimensions.region)
        firebase.setUserProperty("age_group", dimensions.ageGroup)
        firebase.setUserProperty("platform", dimensions.platform)
    }

    override fun log(name: String, parameters: Map<String, String>) {
        val builder = ParametersBuilder()
        for ((key, value) in parameters) {
            // Each map entry becomes a string parameter.
            builder.param(key, value)
        }
        firebase.logEvent(name, builder.bundle)
    }
}
