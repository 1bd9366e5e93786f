/*
 * Builds the onboarding screens and the app tour. WelcomeScreen walks a fixed list of styled
 * pages, holding region, age group and interests locally until the last page, where
 * welcomeScreenComplete writes them to the OnboardingStore and then onFinished runs. Language and
 * privacy choices go to the store as soon as they are made, through small suspend helpers that run
 * each write inside runCatching, so a failing write does not throw into the UI.
 * WelcomeOnOpenScreen and PrivacyScreen reuse the same pieces, and all three fetch the store from
 * the application object. WelcomeFrame supplies the shared layout of navigation, content, CTA and
 * Skip.
 */
package com.welrarix.axess.feature.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.R
import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.analytics.Analytics
import com.welrarix.axess.core.analytics.AnalyticsEvent
import com.welrarix.axess.core.data.AxessInterest
import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.data.PrivacyOnOpen
import com.welrarix.axess.core.util.openUrl
import com.welrarix.axess.designsystem.AxessChoice
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessKicker
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.designsystem.HeadlineSize
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.feature.profile.ProfilePrivacy
import com.welrarix.axess.feature.track.ChipRow
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessNight
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPetal
import com.welrarix.axess.ui.theme.axessSoft
import kotlinx.coroutines.launch

/**
 * Visual style of one welcome page: its background, the colour used for text and links on it, and
 * the tone of its CTA button.
 */
private data class WelcomePage(val background: Color, val content: Color, val cta: CtaTone)

/** The welcome flow's pages in order; the privacy page sits at [PrivacyOnOpen.WELCOME_PRIVACY_PAGE]. */
private val pages = listOf(
    WelcomePage(axessGrape, Color.White, CtaTone.PAPER), // hello and language
    WelcomePage(axessPaper, axessInk, CtaTone.GRAPE), // privacy
    WelcomePage(axessLilacTone, axessInk, CtaTone.INK), // region
    WelcomePage(axessPetal, axessInk, CtaTone.GRAPE), // age group
    WelcomePage(axessSoft, axessInk, CtaTone.GRAPE), // interests
    WelcomePage(axessPaper, axessInk, CtaTone.BLUSH), // how Axess works
    WelcomePage(axessNight, axessPaper, CtaTone.BLUSH), // all set
)

/** Stands for "prefer not to say"; completeWelcome stores no age group for it. */
private const val AGE_PREFER_NOT = "prefer-not"

/**
 * mapOf keeps insertion order, so the interest chips appear in this order; each key's id is what
 * gets stored in the interests set.
 */
private val interestLabels = mapOf(
    AxessInterest.BLEEDING to R.string.welcome_interest_bleeding,
    AxessInterest.CONTRACEPTION to R.string.welcome_interest_contraception,
    AxessInterest.STI to R.string.welcome_interest_sti,
    AxessInterest.PREP to R.string.welcome_interest_prep,
    AxessInterest.FEELINGS to R.string.welcome_interest_feelings,
    AxessInterest.CLINICS to R.string.welcome_interest_clinics,
    AxessInterest.BASICS to R.string.welcome_interest_basics,
)

/**
 * Saves a language picked on the once-per-open page; an exception from the store is caught and
 * dropped, so a failed write leaves the screen running.
 */
private suspend fun welcomeOnOpenSaveLanguage(store: OnboardingStore, code: String) {
    runCatching { store.setLanguage(code) }
}

/**
 * Same write as the on-open helper, used by the first welcome page; the chip shown as selected
 * comes from the state passed in, not from a local copy.
 */
private suspend fun welcomeScreenSaveLanguage(store: OnboardingStore, code: String) {
    runCatching { store.setLanguage(code) }
}

/**
 * Writes whatever flag it is given; the welcome page passes the negation of the current state, so
 * each tap toggles the acknowledgement.
 */
private suspend fun welcomeScreenAcknowledge(store: OnboardingStore, acknowledged: Boolean) {
    runCatching { store.setPrivacyAcknowledged(acknowledged) }
}

/**
 * Only ever sets the flag to true; the privacy route shows its link only while the notice is
 * unacknowledged.
 */
private suspend fun privacyScreenAcknowledge(store: OnboardingStore) {
    runCatching { store.setPrivacyAcknowledged(true) }
}

// A failed write is ignored; the user always gets past the gate.
private suspend fun privacyGateAcknowledge(store: OnboardingStore, onContinue: () -> Unit) {
    // The write is awaited before onContinue runs, so the gate closes only after the store has
    // been asked to record the acknowledgement.
    runCatching { store.setPrivacyAcknowledged(true) }
    onContinue()
}

/** Completes the welcome with the user's choices and reports it to analytics. */
private suspend fun welcomeScreenComplete(
    store: OnboardingStore,
    regionId: String?,
    languageCode: String,
    interests: Set<String>,
    ageGroup: String?,
) {
    // All three steps share one runCatching: if completeWelcome throws, analytics is neither
    // updated nor tracked, yet the function still returns normally, so the caller goes on to
    // onFinished.
    runCatching {
        // Completion time is recorded as wall-clock milliseconds since the epoch.
        store.completeWelcome(regionId, languageCode, interests, System.currentTimeMillis(), ageGroup)
        // An age group absent from AppConstants.ageGroups is sent to analytics as null, so only
        // listed groups become an analytics dimension.
        Analytics.updateDimensions(regionId, ageGroup?.takeIf { it in AppConstants.ageGroups })
        Analytics.track(AnalyticsEvent.OnboardingCompleted)
    }
}

/**
 * Casts the application context to AxessApplication; under any other Application class the cast
 * throws.
 */
@Composable
private fun store(): OnboardingStore =
    (LocalContext.current.applicationContext as AxessApplication).onboardingStore

/**
 * The welcome flow: language, privacy, region, age group, interests, how Axess works, all set.
 * Opens at [startPage]; region, age group and interests are optional (Skip), but Continue needs a
 * choice. Finishing completes the welcome in the store and calls [onFinished] with the furthest
 * page reached.
 */
@Composable
fun WelcomeScreen(state: OnboardingState, startPage: Int = 0, onFinished: (furthestPage: Int) -> Unit) {
    val store = store()
    val scope = rememberCoroutineScope()
    // Clamps the requested start page into range: with seven pages, a startPage of 9 opens page 6
    // and -1 opens page 0. rememberSaveable keeps the page across configuration changes.
    var page by rememberSaveable { mutableIntStateOf(startPage.coerceIn(0, pages.lastIndex)) }
    // Starts at the opening page, so every dot up to it can be tapped from the outset.
    var furthest by rememberSaveable { mutableIntStateOf(page) }
    // Region, age group and interests are local copies seeded from the store state; they reach the
    // store only through welcomeScreenComplete on the last page.
    var region by rememberSaveable { mutableStateOf(state.regionId) }
    var age by rememberSaveable { mutableStateOf(state.ageGroup) }
    var interests by rememberSaveable { mutableStateOf(state.interests.toList()) }
    // Every move goes through here, and furthest only ever grows: at page 4, tapping dot 1 sets
    // page to 1 while furthest stays 4, so dots 2 to 4 remain reachable.
    val goTo: (Int) -> Unit = { next ->
        page = next
        if (next > furthest) furthest = next
    }
    // On the last page, completion and onFinished run in one coroutine, so onFinished is called
    // only after the store write and analytics have been attempted.
    val next = {
        if (page == pages.lastIndex) {
            scope.launch {
                // The language passed is the one in the state snapshot, which the language chips
                // update through the store rather than locally.
                welcomeScreenComplete(store, region, state.languageCode, interests.toSet(), age)
                onFinished(furthest)
            }
        } else {
            goTo(page + 1)
        }
    }
    // Skip advances without clearing the current choice, so a region picked and then skipped is
    // still saved at completion.
    val skip = { goTo(page + 1) }
    // Skip is offered only on pages 2 to 4 and Continue never goes past the last page, so page
    // stays a valid index into pages.
    val style = pages[page]
    // Page 0 is hello and language, the privacy page comes from
    // PrivacyOnOpen.WELCOME_PRIVACY_PAGE, and the else branch draws the final page.
    when (page) {
        0 -> WelcomeFrame(style, page, furthest, goTo, stringResource(R.string.welcome_get_started), onNext = { next() }) {
            HelloHeader(style.content)
            // The language goes straight to the store rather than into local state like the other
            // choices.
            LanguageChoice(state.languageCode, style.content) { code -> scope.launch { welcomeScreenSaveLanguage(store, code) } }
            Text(stringResource(R.string.welcome_partnership), color = style.content, fontSize = 14.sp)
        }
        // The checkbox shows state.privacyAcknowledged and each tap writes its opposite, so it
        // follows the store and not a local flag.
        PrivacyOnOpen.WELCOME_PRIVACY_PAGE -> WelcomeFrame(style, page, furthest, goTo, stringResource(R.string.welcome_continue), onNext = { next() }) {
            PrivacyContent(style.content)
            AxessChoice(
                label = stringResource(R.string.privacy_dont_show_again),
                selected = state.privacyAcknowledged,
                onClick = { scope.launch { welcomeScreenAcknowledge(store, !state.privacyAcknowledged) } },
            )
        }
        // The positional arguments here are ctaEnabled, onNext and onSkip: Continue stays disabled
        // until a region is chosen, while Skip is always available.
        2 -> WelcomeFrame(style, page, furthest, goTo, stringResource(R.string.welcome_continue), region != null, { next() }, skip) {
            PageTitle(stringResource(R.string.welcome_region_title), stringResource(R.string.welcome_region_line), style.content)
            AppConstants.regions.forEach { option ->
                AxessChoice(label = option.label, selected = region == option.id, onClick = { region = option.id })
            }
        }
        3 -> WelcomeFrame(style, page, furthest, goTo, stringResource(R.string.welcome_continue), age != null, { next() }, skip) {
            PageTitle(stringResource(R.string.welcome_age_title), stringResource(R.string.welcome_age_line), style.content)
            // These ids are the strings kept as the age group; AGE_PREFER_NOT is offered alongside
            // the real ranges.
            val options = listOf(
                "13-15" to R.string.welcome_age_13_15,
                "16-19" to R.string.welcome_age_16_19,
                "20-25" to R.string.welcome_age_20_25,
                AGE_PREFER_NOT to R.string.welcome_age_prefer_not,
            )
            // Tapping an already chosen option keeps it chosen; this page offers no way to
            // deselect.
            options.forEach { (id, label) ->
                AxessChoice(label = stringResource(label), selected = age == id, onClick = { age = id })
            }
        }
        4 -> WelcomeFrame(style, page, furthest, goTo, stringResource(R.string.welcome_continue), interests.isNotEmpty(), { next() }, skip) {
            PageTitle(stringResource(R.string.profile_show_me), stringResource(R.string.onb_optional_subtitle), style.content)
            interestLabels.forEach { (interest, label) ->
                val chosen = interest.id in interests
                AxessChoice(
                    label = stringResource(label),
                    selected = chosen,
                    onClick = { interests = if (chosen) interests - interest.id else interests + interest.id },
                )
            }
        }
        // This page has no Skip, and its Continue is always enabled.
        5 -> WelcomeFrame(style, page, furthest, goTo, stringResource(R.string.welcome_continue), onNext = { next() }) {
            PageTitle(stringResource(R.string.welcome_howto_title), null, style.content)
            listOf(
                R.string.welcome_howto_home_title to R.string.welcome_howto_home_line,
                R.string.welcome_howto_library_title to R.string.welcome_howto_library_line,
                R.string.welcome_howto_calendar_title to R.string.welcome_howto_calendar_line,
                R.string.welcome_howto_contraception_title to R.string.welcome_howto_contraception_line,
                R.string.welcome_howto_diary_title to R.string.welcome_howto_diary_line,
                R.string.welcome_howto_shield_title to R.string.welcome_howto_shield_line,
            ).forEach { (title, line) ->
                AxessPressCard(raised = false) {
                    Text(stringResource(title), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(stringResource(line), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
        else -> WelcomeFrame(style, page, furthest, goTo, stringResource(R.string.welcome_go_to_app), onNext = { next() }) {
            // The final page's CTA calls next, which on the last index completes the welcome
            // instead of advancing.
            PageTitle(stringResource(R.string.welcome_all_set), stringResource(R.string.welcome_edit_later), style.content)
            HelpCard()
        }
    }
}

/**
 * The page shown once per open after the welcome is done: hello, the language and where to get
 * help, then "Go to the app" ([onContinue]).
 */
@Composable
fun WelcomeOnOpenScreen(languageCode: String, onContinue: () -> Unit) {
    // Only the language is stored here; Continue simply calls onContinue without writing anything.
    val store = store()
    val scope = rememberCoroutineScope()
    val style = pages.first()
    // A null page hides Previous and the page dots, which is why goTo can do nothing and furthest
    // is irrelevant.
    WelcomeFrame(style, page = null, furthest = 0, goTo = {}, cta = stringResource(R.string.welcome_go_to_app), onNext = onContinue) {
        HelloHeader(style.content)
        LanguageChoice(languageCode, style.content) { code -> scope.launch { welcomeOnOpenSaveLanguage(store, code) } }
        HelpCard()
    }
}

/**
 * The privacy notice. As the `privacy` route ([onContinue] null) it offers "Don't show this again"
 * while the notice is not yet acknowledged; as the gate on opening it offers Continue
 * ([onContinue]) and "Don't show this again", which acknowledges and continues.
 */
@Composable
fun PrivacyScreen(onContinue: (() -> Unit)? = null) {
    val store = store()
    val scope = rememberCoroutineScope()
    // state is null until the store's flow first emits.
    val state by store.state.collectAsStateWithLifecycle(initialValue = null)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(axessPaper)
            .verticalScroll(rememberScrollState())
            .then(if (onContinue == null) Modifier.tabBarPadding() else Modifier)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PrivacyContent(axessInk)
        // Gate form: Continue moves on without recording anything, while the link records the
        // acknowledgement first and then continues.
        if (onContinue != null) {
            AxessCta(text = stringResource(R.string.privacy_continue), onClick = onContinue)
            LinkText(stringResource(R.string.privacy_dont_show_again)) {
                scope.launch { privacyGateAcknowledge(store, onContinue) }
            }
        } else if (state?.privacyAcknowledged == false) {
            // Shown only once the state has loaded and reads false; while state is null, comparing
            // it with false fails, so the link stays hidden.
            LinkText(stringResource(R.string.privacy_dont_show_again)) {
                scope.launch { privacyScreenAcknowledge(store) }
            }
        }
    }
}

/** One stop of the app tour: the tab's name, a short line and what it holds. */
private data class TourStop(val title: Int, val line: Int?, val body: Int)

/**
 * Stops in display order; the profile stop has no short line, so only its body is shown.
 */
private val tourStops = listOf(
    TourStop(R.string.tab_home, R.string.patient_tour_home, R.string.tour_home_body),
    TourStop(R.string.tab_info, R.string.patient_tour_library, R.string.tour_info_body),
    TourStop(R.string.tour_title_track, R.string.patient_tour_track, R.string.tour_track_body),
    TourStop(R.string.tab_services, R.string.patient_tour_contacts, R.string.tour_services_body),
    TourStop(R.string.tab_search, R.string.patient_tour_search, R.string.tour_search_body),
    TourStop(R.string.tab_profile, null, R.string.tour_profile_body),
)

/** The app tour over the tabs, one stop at a time; Done or Skip calls [onDone]. */
@Composable
fun AppTour(onDone: () -> Unit) {
    /**
     * The current stop survives recreation through rememberSaveable.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    val stop = tourStops[index]
    val last = index == tourStops.lastIndex
    /**
     * Dismissing the dialog, for example by tapping outside it, ends the tour in the same way as
     * Skip or Done.
     */
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(stop.title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                stop.line?.let { Text(stringResource(it), fontWeight = FontWeight.SemiBold) }
                Text(stringResource(stop.body))
            }
        },
        confirmButton = {
            TextButton(onClick = { if (last) onDone() else index++ }) {
                // On the last stop the confirm button reads Done and calls onDone, and the Skip
                // button is not shown.
                Text(stringResource(if (last) R.string.action_done else R.string.action_next), color = axessGrape)
            }
        },
        dismissButton = {
            if (!last) TextButton(onClick = onDone) { Text(stringResource(R.string.welcome_skip)) }
        },
    )
}

/**
 * A welcome page: Previous and page dots (when [page] is given), [content], then the CTA, enabled
 * when [ctaEnabled], and Skip when [onSkip] is given.
 */
@Composable
private fun WelcomeFrame(
    style: WelcomePage,
    page: Int?,
    furthest: Int,
    goTo: (Int) -> Unit,
    cta: String,
    ctaEnabled: Boolean = true,
    onNext: () -> Unit,
    onSkip: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole page scrolls, so long content or large text still leaves the CTA reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(style.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The top row appears only in the numbered flow and not on the on-open page.
        if (page != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // The weighted Box fills the row's free width, pushing the dots to the end
                    // even when page 0 shows no Previous link.
                    if (page > 0) LinkText(stringResource(R.string.welcome_previous), color = style.content) { goTo(page - 1) }
                }
                PageDots(style.content, page, furthest, goTo)
            }
        }
        content()
        Spacer(Modifier.height(8.dp))
        // The CTA takes its tone from the page style and is disabled when ctaEnabled is false.
        AxessCta(text = cta, onClick = onNext, tone = style.cta, enabled = ctaEnabled)
        // Skip appears only when the caller supplies a handler, which in the flow means pages 2 to
        // 4.
        onSkip?.let { LinkText(stringResource(R.string.welcome_skip), color = style.content, onClick = it) }
    }
}

/** One dot per page; a page already reached can be tapped to go back to it. */
@Composable
private fun PageDots(color: Color, page: Int, furthest: Int, goTo: (Int) -> Unit) {
    // Draws one dot for each entry in pages, so the count follows that list.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        pages.indices.forEach { i ->
            val label = stringResource(R.string.welcome_go_to_page, i + 1)
            // The current dot is larger and fully opaque. Dots for earlier reached pages are
            // clickable, and the current one is not: at page 2 with furthest 4, dots 0, 1, 3 and 4
            // respond.
            Box(
                Modifier
                    .size(if (i == page) 10.dp else 8.dp)
                    .clip(CircleShape)
                    .background(if (i == page) color else color.copy(alpha = 0.35f))
                    .then(if (i <= furthest && i != page) Modifier.clickable { goTo(i) } else Modifier)
                    .semantics { contentDescription = label },
            )
        }
    }
}

/**
 * Adds four texts straight into the caller's column, so their spacing comes from that column's
 * arrangement.
 */
@Composable
private fun HelloHeader(color: Color) {
    AxessKicker(stringResource(R.string.welcome_hello), color = color)
    Text(stringResource(R.string.welcome_tagline), color = color, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
    Text(stringResource(R.string.welcome_intro), color = color, fontSize = 16.sp)
    Text(stringResource(R.string.welcome_free_private), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** The app languages as chips; picking one calls [onPick] with its code. */
@Composable
private fun LanguageChoice(selected: String, color: Color, onPick: (String) -> Unit) {
    // The selected chip is the one whose code equals selected; if no code matches, none is
    // highlighted.
    Text(stringResource(R.string.welcome_language), color = color, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    Text(stringResource(R.string.onb_language_subtitle), color = color, fontSize = 14.sp)
    ChipRow {
        // Every language in AppConstants.languages gets a chip, in list order.
        AppConstants.languages.forEach { language ->
            AxessKitChip(label = language.label, selected = language.code == selected, onClick = { onPick(language.code) })
        }
    }
    Text(stringResource(R.string.welcome_language_draft), color = color, fontSize = 13.sp)
}

/**
 * A null line leaves out the subtitle, as on the how-it-works page.
 */
@Composable
private fun PageTitle(title: String, line: String?, color: Color) {
    Text(title, color = color, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
    line?.let { Text(it, color = color, fontSize = 16.sp) }
}

/**
 * Shared by the final welcome page and the on-open page.
 */
@Composable
private fun HelpCard() {
    AxessPressCard(raised = false) {
        Text(stringResource(R.string.welcome_help_title), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(stringResource(R.string.welcome_help_line), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** The privacy title, its points and a link to the full notice, in [color]. */
@Composable
private fun PrivacyContent(color: Color) {
    // The context is read during composition so the click handler, which is not composable, can
    // pass it to openUrl.
    val context = LocalContext.current
    AxessHeadline(stringResource(R.string.privacy_title), size = HeadlineSize.MD)
    listOf(
        R.string.privacy_point_phone,
        R.string.privacy_point_private,
        R.string.privacy_point_analytics,
        R.string.privacy_point_notifications,
    ).forEach { point ->
        Text("• " + stringResource(point), color = color, fontSize = 16.sp)
    }
    // Opens the full privacy notice at ProfilePrivacy.POLICY_URL through openUrl.
    LinkText(stringResource(R.string.privacy_read_notice), color = color) { openUrl(context, ProfilePrivacy.POLICY_URL) }
}
