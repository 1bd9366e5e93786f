/*
 * Passes each dimension update and event to every wrapped client in list order, so an empty list
 * does nothing.
 */
package com.welrarix.axess.core.analytics

class CompositeAnalyticsClient(
    private val clients: List<AnalyticsClient>,
) : AnalyticsClient {
    override fun setDimensions(dimensions: AnalyticsDimensions) {
        clients.forEach { it.setDimensions(dimensions) }
    }

    override fun log(name: String, parameters: Map<String, String>) {
        clients.forEach { it.log(name, parameters) }
    }
}
