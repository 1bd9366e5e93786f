/*
 * Zero-argument callback that asks the services ViewModel to retry when invoked.
 */
package com.welrarix.axess.navigation

import com.welrarix.axess.feature.services.ServicesViewModel

class ServicesRetryAction(private val vm: ServicesViewModel) : () -> Unit {
    override fun invoke() {
        vm.retry()
    }
}
