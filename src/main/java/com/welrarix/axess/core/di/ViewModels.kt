/*
 * Builds feature view models for Compose screens, each from a viewModelFactory whose initializer
 * takes shared stores and repositories from the AxessApplication instance found through app().
 * Onboarding, prep-tracker and tracking view models live in the caller's current view model store
 * owner. Info and services view models live in the main-graph back-stack entry, so screens within
 * that graph get one shared instance.
 */
package com.welrarix.axess.core.di

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.feature.info.InfoViewModel
import com.welrarix.axess.feature.onboarding.OnboardingViewModel
import com.welrarix.axess.feature.services.ServicesViewModel
import com.welrarix.axess.feature.track.AxessTrackingViewModel
import com.welrarix.axess.feature.track.PrepTrackerViewModel

/** Route of the main navigation graph whose back-stack entry owns shared view models. */
const val MAIN_GRAPH_ROUTE = "main"

/**
 * The cast throws ClassCastException unless the application context is an AxessApplication, so
 * every function here needs that application class.
 */
@Composable
private fun app(): AxessApplication =
    LocalContext.current.applicationContext as AxessApplication

@Composable
fun rememberOnboardingViewModel(): OnboardingViewModel {
    val app = app()
    // A new factory is built on each recomposition, but viewModel only runs the initializer when
    // the store has no instance yet, so later factories go unused.
    val factory = viewModelFactory {
        initializer {
            OnboardingViewModel(
                app.onboardingStore,
                app.trackerStore,
                app,
            )
        }
    }
    return viewModel(factory = factory)
}

@Composable
fun rememberPrepTrackerViewModel(): PrepTrackerViewModel {
    val app = app()
    val factory = viewModelFactory {
        initializer { PrepTrackerViewModel(app.trackerStore) }
    }
    return viewModel(factory = factory)
}

/** Held by the current view model store owner under a fixed key. */
@Composable
fun rememberAxessTrackingViewModel(): AxessTrackingViewModel {
    val app = app()
    val factory = viewModelFactory {
        initializer {
            AxessTrackingViewModel(app.trackerStore, app.onboardingStore, app.applicationContext)
        }
    }
    return viewModel(key = "axess_tracking", factory = factory)
}

/** Owned by the shared main-graph back-stack entry. */
@Composable
fun rememberInfoViewModel(navController: NavController, entry: NavBackStackEntry): InfoViewModel {
    val app = app()
    // Keyed on the controller and current entry, so the lookup reruns only when either changes.
    // getBackStackEntry throws IllegalArgumentException if MAIN_GRAPH_ROUTE is not on the back
    // stack.
    val owner = remember(navController, entry) { navController.getBackStackEntry(MAIN_GRAPH_ROUTE) }
    val factory = viewModelFactory {
        initializer { InfoViewModel(app.contentRepository, app.onboardingStore) }
    }
    return viewModel(viewModelStoreOwner = owner, factory = factory)
}

/** Owned by the shared main-graph back-stack entry. */
@Composable
fun rememberServicesViewModel(navController: NavController, entry: NavBackStackEntry): ServicesViewModel {
    val app = app()
    // Same lookup and failure case as in rememberInfoViewModel, so both view models share one
    // owner.
    val owner = remember(navController, entry) { navController.getBackStackEntry(MAIN_GRAPH_ROUTE) }
    val factory = viewModelFactory {
        initializer { ServicesViewModel(app.clinicRepository) }
    }
    return viewModel(viewModelStoreOwner = owner, factory = factory)
}
