package com.welrarix.axess.core.analytics

import android.content.Context
import android.content.pm.PackageManager
import com.welrarix.axess.core.network.AnalyticsEventRequest
import com.welrarix.axess.core.network.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends each event to the app's backend, together with the dimensions that were
 * current when the event was tracked and the app version.
 */
class BackendAnalyticsClient(context: Context) : AnalyticsClient {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and every later event.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Application context, so this long-lived client never holds on to an Activity.
     */
    private val appContext = context.applicationContext
    private var dimensions = AnalyticsDimensions()

    override fun setDimensions(dimensions: AnalyticsDimensions) {
        this.dimensions = dimensions
    }

    override fun log(name: String, parameters: Map<String, String>) {
        val dims = dimensions // snapshot at event time
        // Resolved on the calling thread before launch, so the coroutine only uses captured
        // values.
        val version = appVersion()
        scope.launch {
            runCatching {
                Network.appApi.submitAnalyticsEvent(
                    AnalyticsEventRequest(
                        eventName = name,
                        region = dims.region.orEmpty(),
                        ageGroup = dims.ageGroup.orEmpty(),
                        platform = dims.platform,
                        appVersion = version,
                        parameters = parameters,
                    )
                )
            } // best-effort: a failed event is dropped, never retried
        }
    }

    /**
     * Gives "versionName (versionCode)", or "?" when the package lookup fails.
     */
    private fun appVersion(): String =
        try {
            val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            "${info.versionName} (${info.longVersionCode})"
        } catch (_: PackageManager.NameNotFoundException) {
            "?"
        }
}
