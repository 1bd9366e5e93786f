package com.welrarix.axess.navigation

import com.welrarix.axess.feature.services.ServicesViewModel

/** Loads the services ViewModel. */
fun loadServices(vm: ServicesViewModel) {
    // Calls load on every invocation and adds no guard against repeats.
    vm.load()
}
