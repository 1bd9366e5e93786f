/*
 * Collects route strings from a flow, logs each one under the RootScreen tag, and passes it to
 * switchTab on the given controller.
 */
package com.welrarix.axess.navigation

import android.util.Log
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

class NavIntentCollector(private val navController: NavHostController) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.d("RootScreen", "demo nav intent: $value")
        switchTab(navController, value)
    }
}
