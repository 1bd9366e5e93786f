/*
 * Loads STI conditions and app articles from the repository, then keeps rebuilding the shown
 * content each time the onboarding store's content target changes, using a built-in article list
 * when articles come back empty or loading fails. The Compose-backed load state, search text and
 * fallback flag drive the UI. The filtered lists and lookups read whatever content the current
 * state holds. Calling refresh cancels the running load job, resets the state and starts the load
 * again.
 */
package com.welrarix.axess.feature.info

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrarix.axess.core.LoadState
import com.welrarix.axess.core.value
import com.welrarix.axess.core.data.ContentRepository
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.InfoContent
import com.welrarix.axess.core.model.STICondition
import com.welrarix.axess.core.model.WagtailMeta
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class InfoViewModel @JvmOverloads constructor(
    private val repository: ContentRepository,
    private val onboardingStore: OnboardingStore,
    scope: CoroutineScope? = null
) : ViewModel() {

    /**
     * Moves from Idle to Loading in load, then to Loaded once the onboarding flow emits. It goes
     * back to Idle only through refresh.
     */
    var state by mutableStateOf<LoadState<InfoContent>>(LoadState.Idle)
        private set

    /**
     * Public and writable, so the UI sets it directly. The filtered getters read it each time they
     * are evaluated.
     */
    var search by mutableStateOf("")
    /**
     * True if either fetched list was empty or the fetch threw. With zero conditions and real
     * articles it is still true, even though the real articles are shown.
     */
    var usingFallback by mutableStateOf(false)
        private set

    private val loadScope = scope
    /**
     * Kept so refresh can cancel the collection. The collect in load keeps the job running after
     * the first result.
     */
    private var loadJob: Job? = null

    fun load() {
        // Stops repeated calls from starting a second fetch while one is running or its content is
        // already shown. Any other state goes on to fetch.
        if (state is LoadState.Loaded || state is LoadState.Loading) return

        state = LoadState.Loading
        loadJob = (loadScope ?: viewModelScope).launch {
            try {
                // The two fetches run one after the other. If either throws, control jumps to the
                // generic catch and the fallback content is used.
                val conditions = repository.stiConditions()
                val articles = repository.appArticles()
                val loadedContent = InfoContent(conditions, articles)
                // For example, 5 conditions and 0 articles gives true.
                usingFallback = loadedContent.conditions.isEmpty() ||
                    loadedContent.articles.isEmpty()

                // Re-apply content variants whenever the onboarding target changes.
                onboardingStore.state
                    .map { it.contentTarget }
                    .distinctUntilChanged()
                    .collect { target ->
                        val retainedConditions = loadedContent.conditions
                            .map { it.applyingBestVariant(target) }
                        // Variants are applied to the untouched fetched items each time, not to
                        // the previous output. Switching from target A to target B and back to A
                        // therefore gives the same result as the first A.
                        val retainedArticles = loadedContent.articles
                            .map { it.applyingBestVariant(target) }
                        // Each distinct target replaces the whole Loaded value. An empty article
                        // list is swapped for the built-in articles, while an empty condition list
                        // stays empty.
                        state = LoadState.Loaded(
                            InfoContent(
                                conditions = retainedConditions,
                                articles = retainedArticles.ifEmpty { fallbackArticles }
                            )
                        )
                    }
            } catch (cancellationError: CancellationException) {
                // Rethrown so that cancellation from refresh, or from the scope closing, ends the
                // coroutine. Otherwise the generic catch below would treat it as a failure and
                // overwrite the state with fallback content.
                throw cancellationError
            } catch (_: Exception) {
                // Also reached if collecting the onboarding flow throws after content was shown.
                // Any error leaves no conditions and only the built-in articles.
                usingFallback = true
                state = LoadState.Loaded(
                    InfoContent(conditions = emptyList(), articles = fallbackArticles)
                )
            }
        }
    }

    fun refresh() {
        // A refresh during Loading is ignored. Resetting to Idle is required because load returns
        // early while the state is Loaded.
        if (state is LoadState.Loading) return
        loadJob?.cancel()
        state = LoadState.Idle
        load()
    }

    /**
     * The query is trimmed and lowercased before a substring match against each lowercased
     * searchText. For example, "  HIV " matches any condition whose text contains "hiv". When no
     * content is held, the result is an empty list.
     */
    val filtered: List<STICondition>
        get() = state.value?.conditions.orEmpty().let { all ->
            val query = search.trim().lowercase()
            // A blank or whitespace-only query returns every condition unfiltered.
            if (query.isEmpty()) all else all.filter {
                it.searchText.lowercase().contains(query)
            }
        }

    /**
     * Applies the same trimming and matching as filtered, but to articles, so built-in articles
     * are searchable too.
     */
    val filteredArticles: List<AppArticle>
        get() = state.value?.articles.orEmpty().let { all ->
            val query = search.trim().lowercase()
            if (query.isEmpty()) all else all.filter {
                it.searchText.lowercase().contains(query)
            }
        }

    /**
     * Searches all loaded conditions, not the filtered ones, and returns the first with a matching
     * id. It returns null when nothing is loaded or the id is absent.
     */
    fun find(id: Int): STICondition? = state.value?.conditions.orEmpty().firstOrNull { it.id == id }

    /**
     * Searches the full article list, so the built-in articles can be found by their ids as well.
     */
    fun findArticle(id: Int): AppArticle? = state.value?.articles.orEmpty().firstOrNull { it.id == id }

    /**
     * Matches on the meta slug instead of the numeric id, returning the first article with that
     * slug.
     */
    fun findArticleBySlug(slug: String): AppArticle? =
        state.value?.articles.orEmpty().firstOrNull { it.meta.slug == slug }

    companion object {
        /**
         * Eight articles with ids 9001 to 9008, not listed in id order. They are used whenever
         * fetched articles are empty or loading fails.
         */
        private val fallbackArticles = listOf(
            AppArticle(
                id = 9001,
                meta = WagtailMeta("axess_app.AppArticlePage", "contraception-options"),
                title = "Contraception options",
                category = "contraception",
                mediaType = "article",
                mediaUrl = "",
                summary = "Compare condoms, pills, injection, implant, copper or hormonal coils and emergency contraception.",
                body = "Different methods suit different people. Condoms help reduce STI risk; hormonal and long-acting methods help prevent pregnancy."
            ),
            AppArticle(
                id = 9008,
                meta = WagtailMeta("axess_app.AppArticlePage", "emergency-contraception"),
                title = "Emergency contraception",
                category = "contraception",
                mediaType = "article",
                mediaUrl = "https://www.nhs.uk/contraception/emergency-contraception/",
                summary = "Emergency contraception is different from your regular contraception \u2014 it's a backup option after sex without protection or if your usual method may have failed.",
                body = "If you may need emergency contraception, seek advice as soon as possible. Use the NHS finder above to find a service, and the linked NHS guidance for information about emergency pills and the copper coil."
            ),
            AppArticle(
                id = 9002,
                meta = WagtailMeta("axess_app.AppArticlePage", "consent-and-boundaries"),
                title = "Consent and boundaries",
                category = "relationships",
                mediaType = "article",
                mediaUrl = "",
                summary = "Consent should be clear, mutual, reversible and never pressured.",
                body = "You can change your mind at any time. Healthy relationships include respect, privacy, communication and space to say no."
            ),
            AppArticle(
                id = 9003,
                meta = WagtailMeta("axess_app.AppArticlePage", "body-image-and-wellbeing"),
                title = "Body image and wellbeing",
                category = "wellbeing",
                mediaType = "article",
                mediaUrl = "",
                summary = "Your body and sexual health questions are normal. Support is available without judgement.",
                body = "Stress, mood, confidence and body image can all affect sexual wellbeing. If worries persist, speak with a clinician or support service."
            ),
            AppArticle(
                id = 9004,
                meta = WagtailMeta("axess_app.AppArticlePage", "support-services"),
                title = "Support services",
                category = "support",
                mediaType = "article",
                mediaUrl = "",
                summary = "Where to get urgent help, sexual health advice and emotional support.",
                body = "For a life-threatening emergency, call 999. For urgent medical help, use NHS 111."
            ),
            AppArticle(
                id = 9005,
                meta = WagtailMeta("axess_app.AppArticlePage", "how-to-take-a-self-swab"),
                title = "How to take a self-swab",
                category = "resource",
                mediaType = "video",
                mediaUrl = "https://www.sexual-health-service.example/",
                summary = "A short guide to taking a self-swab for STI testing.",
                body = "Follow the instructions in your test kit and return the sample as directed."
            ),
            AppArticle(
                id = 9006,
                meta = WagtailMeta("axess_app.AppArticlePage", "condom-use-infographic"),
                title = "Condom use checklist",
                category = "resource",
                mediaType = "infographic",
                mediaUrl = "https://www.sexual-health-service.example/",
                summary = "Quick steps for safer condom use and what to do if a condom breaks.",
                body = "Check the date, open carefully, pinch the tip, roll on before genital contact, and hold the base when removing."
            ),
            AppArticle(
                id = 9007,
                meta = WagtailMeta("axess_app.AppArticlePage", "testing-window-guide"),
                title = "When to test after sex",
                category = "resource",
                mediaType = "checklist",
                mediaUrl = "https://www.sh24.org.uk/",
                summary = "Simple testing-window guidance and when to seek urgent advice.",
                body = "Some infections take time to show on tests. Contact a clinic sooner if you have symptoms or a partner has tested positive."
            )
        )

        /**
         * Builds a new set on each access from the built-in list, so it always holds exactly the
         * eight ids listed above.
         */
        val FALLBACK_ARTICLE_IDS: Set<Int>
            get() = fallbackArticles.map { it.id }.toSet()
    }
}
