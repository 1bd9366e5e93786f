/*
 * Holds clinic load state and search, region and service filters as Compose state, recomputing
 * choice lists and the filtered clinics on each read. load fetches once; retry resets to Idle to
 * fetch again.
 */
package com.welrarix.axess.feature.services

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrarix.axess.core.LoadState
import com.welrarix.axess.core.value
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.CancellationException

class ServicesViewModel(private val repository: ClinicRepository) : ViewModel() {
    var state: LoadState<List<Clinic>> by mutableStateOf(LoadState.Idle)
        private set

    var search by mutableStateOf("")
    var region: String? by mutableStateOf(null)
    var service: String? by mutableStateOf(null)

    /**
     * Regions keep first-seen order while services are also sorted; both are empty until state
     * holds a list.
     */
    val regions: List<String>
        get() = state.value?.map { it.region }?.distinct().orEmpty()

    val services: List<String>
        get() = state.value?.flatMap { it.services }?.distinct()?.sorted().orEmpty()

    val filtered: List<Clinic>
        get() {
            val clinics = state.value.orEmpty()
            val cleanSearch = search.trim().lowercase()
            // All three checks must hold, with a null filter passing any clinic; a search of "
            // North " becomes "north" and may match name, address, postcode or service text.
            return clinics.filter { clinic ->
                (region == null || clinic.region == region) &&
                    (service == null || service in clinic.services) &&
                    (cleanSearch.isEmpty() || listOf(
                        clinic.name,
                        clinic.quickAddress,
                        clinic.postcode,
                        clinic.services.joinToString(" ")
                    ).any { it.lowercase().contains(cleanSearch) })
            }
        }

    fun load() {
        // Skips a second fetch while one is running or after success; Idle and Failed go on to
        // fetch.
        if (state is LoadState.Loaded || state is LoadState.Loading) return
        state = LoadState.Loading
        viewModelScope.launch {
            state = try {
                LoadState.Loaded(repository.clinics())
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                LoadState.Failed("Couldn't load clinics.")
            }
        }
    }

    fun retry() {
        if (state is LoadState.Loading) return
        state = LoadState.Idle
        load()
    }

    /**
     * Null when nothing is loaded or no id matches; with duplicate ids the first match wins.
     */
    fun find(id: Int): Clinic? = state.value?.firstOrNull { it.id == id }
}
