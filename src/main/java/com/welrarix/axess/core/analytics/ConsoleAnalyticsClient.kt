package com.welrarix.axess.core.analytics

/** Default client; discards every event and dimension update. */
class ConsoleAnalyticsClient : AnalyticsClient {
    /**
     * Events stay silent here until configure installs a real client.
     */
    override fun setDimensions(dimensions: AnalyticsDimensions) = Unit
    override fun log(name: String, parameters: Map<String, String>) = Unit
}
