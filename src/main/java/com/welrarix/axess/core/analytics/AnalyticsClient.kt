/*
 * Every analytics backend implements this contract for receiving dimension updates and logging
 * named events.
 */
package com.welrarix.axess.core.analytics

interface AnalyticsClient {
    fun setDimensions(dimensions: AnalyticsDimensions)
    fun log(name: String, parameters: Map<String, String>)
}
