/*
 * Fetches a CMS tracker guide article in the variant fitting the user's onboarding content target
 * and shows it as a link. TrackerGuideLink launches loadTrackerGuideInto per slug, which reads one
 * onboarding snapshot, calls loadTrackerGuide and writes Loading, then Loaded or Failed, into
 * state the composable renders from.
 */
package com.welrarix.axess.feature.track

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.core.LoadState
import com.welrarix.axess.core.data.ContentRepository
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.ContentVariantTarget
import com.welrarix.axess.feature.info.patientTitle
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessMutedInk
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Throws only on cancellation; any other error becomes Failed with a fixed message.
 */
internal suspend fun loadTrackerGuideInto(
    onboarding: OnboardingStore,
    slug: String,
    repository: ContentRepository,
    state: MutableState<LoadState<AppArticle>>,
) {
    state.value = LoadState.Loading
    val result = try {
        // Takes only the current onboarding snapshot, so a later content-target change does not
        // reload the guide.
        val current = onboarding.state.first()
        loadTrackerGuide(
            slug = slug,
            repository = repository,
            contentTarget = current.contentTarget,
        )
    } catch (error: CancellationException) {
        // Rethrown so cancelling the effect stops the load instead of storing Failed.
        throw error
    } catch (error: Exception) {
        // Also covers a slug with no matching article, because first { } throws when nothing
        // matches.
        LoadState.Failed("We couldn't load the full guide. Check your connection and try again.")
    }
    state.value = result
}

/** The CMS article [slug] in the variant that best fits [contentTarget]; throws when there is none. */
internal suspend fun loadTrackerGuide(
    slug: String,
    repository: ContentRepository,
    contentTarget: ContentVariantTarget,
): LoadState<AppArticle> =
    LoadState.Loaded(repository.appArticles().first { it.meta.slug == slug }.applyingBestVariant(contentTarget))

/** A link to the tracker guide [slug] from the CMS that opens its article page; a failed load says why. */
@Composable
internal fun TrackerGuideLink(slug: String) {
    val app = LocalContext.current.applicationContext as AxessApplication
    val nav = LocalAxessNav.current
    // Keyed on slug, like the effect below, so a new slug restarts from Idle instead of showing
    // the old guide.
    val state = remember(slug) { mutableStateOf<LoadState<AppArticle>>(LoadState.Idle) }
    LaunchedEffect(slug) { loadTrackerGuideInto(app.onboardingStore, slug, app.contentRepository, state) }
    // Idle and Loading draw nothing, so the link appears only once loaded.
    when (val guide = state.value) {
        is LoadState.Loaded -> LinkText(guide.value.patientTitle) { nav.push(Routes.articleDetail(guide.value.id)) }
        is LoadState.Failed -> BodyText(guide.message, color = axessMutedInk, size = 13)
        else -> Unit
    }
}
