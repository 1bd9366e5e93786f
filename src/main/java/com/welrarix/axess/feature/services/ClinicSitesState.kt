/*
 * Holds the clinic-site load as Compose state and moves it from Idle to Loading, then to Loaded or
 * Failed; load() skips work that is already done or in flight, and a cancelled load returns to
 * Idle.
 */
package com.welrarix.axess.feature.services

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrarix.axess.core.LoadState
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Owns the clinic list's load.
 */
class ClinicSitesState(private val repository: ClinicSitesRepository) {
    var state: LoadState<List<ClinicSite>> by mutableStateOf<LoadState<List<ClinicSite>>>(LoadState.Idle)
        private set

    suspend fun load(refresh: Boolean = false) {
        // A call made while loading returns at once, even with refresh set; from Idle or Failed,
        // any call loads again.
        if (state is LoadState.Loading) return
        if (!refresh && state is LoadState.Loaded) return

        state = LoadState.Loading
        try {
            val sites = repository.sites()
            // Throws if the coroutine was cancelled while sites() ran, so that result is never
            // published as Loaded.
            coroutineContext.ensureActive()
            state = LoadState.Loaded(sites)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than recorded as a failure; resetting
            // to Idle lets the next load() run.
            state = LoadState.Idle
            throw e
        } catch (e: Exception) {
            state = LoadState.Failed("We couldn't load clinic sites. Check your connection and try again, or use the Axess website for services and opening times.")
        }
    }
}
