/*
 * Keeps one active client plus the current dimensions. configure and updateDimensions push the
 * dimensions to that client, and track forwards each event's name and parameters to it.
 */
package com.welrarix.axess.core.analytics

object Analytics {
    private var client: AnalyticsClient = ConsoleAnalyticsClient()

    private var dimensions: AnalyticsDimensions = AnalyticsDimensions()

    /** Replaces the active client and hands it the current dimensions. */
    fun configure(client: AnalyticsClient) {
        this.client = client
        client.setDimensions(dimensions)
    }

    fun updateDimensions(region: String?, ageGroup: String?) {
        // copy leaves platform unchanged, and passing null clears that field.
        dimensions = dimensions.copy(region = region, ageGroup = ageGroup)
        client.setDimensions(dimensions)
    }

    fun track(event: AnalyticsEvent) {
        client.log(event.eventName, event.parameters)
    }
}
