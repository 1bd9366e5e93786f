/*
 * Resolves each collected string resource id with the context and shows the text through the main
 * shell's short toast.
 */
package com.welrarix.axess.navigation

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

class ToastCollector(
    private val axessNav: MainShellAxessNav,
    private val context: Context,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        axessNav.toast(context.getString(value))
    }
}
