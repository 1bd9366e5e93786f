package com.welrarix.axess.navigation

import com.welrarix.axess.feature.info.InfoViewModel

/** Loads the info ViewModel. */
fun loadInfo(vm: InfoViewModel) {
    // Calls load on every invocation and adds no guard against repeats.
    vm.load()
}
