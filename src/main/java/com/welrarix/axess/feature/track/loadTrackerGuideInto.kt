package com.welrarix.axess.feature.track

import androidx.compose.runtime.MutableState
import com.welrarix.axess.core.LoadState
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.data.WagtailContentRepository
import com.welrarix.axess.core.model.AppArticle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

internal suspend fun loadTrackerGuideInto(
    onboarding: OnboardingStore,
    slug: String,
    repository: WagtailContentRepository,
    state: MutableState<LoadState<AppArticle>>,
) {
    // Loading is shown until the result replaces it.
    state.value = LoadState.Loading
    val result = try {
        // Reads one current onboarding snapshot; later target changes don't reload.
        val current = onboarding.state.first()
        loadTrackerGuide(
            slug = slug,
            repository = repository,
            contentTarget = current.contentTarget,
        )
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still stops the caller instead of being shown as a
        // failed load.
        throw error
    } catch (error: Exception) {
        LoadState.Failed("We couldn't load the full guide. Check your connection and try again.")
    }
    state.value = result
}
