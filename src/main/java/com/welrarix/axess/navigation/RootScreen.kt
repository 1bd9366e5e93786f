/*
 * Builds the app's root composable: a NavHost holding every route of the main graph, plus the
 * bottom tab bar, with at most one full-screen gate drawn over them. The gate is worked out again
 * on each recomposition from the onboarding store's state and a few saveable flags (welcome page,
 * finished, seen this open, privacy seen). The welcome screens, the lifecycle observer and
 * incoming requests set those flags. Each request parameter is handled in its own LaunchedEffect
 * keyed on it, mostly through switchTab. The day and log sheets show whenever their remembered
 * dates are non-null, and the same state objects are handed to MainShellAxessNav, which screens
 * receive as LocalAxessNav.
 */
package com.welrarix.axess.navigation

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.R
import com.welrarix.axess.core.LoadState
import com.welrarix.axess.core.data.AxessInterest
import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.data.PrivacyOnOpen
import com.welrarix.axess.core.data.ThreadReminderSettingsStore
import com.welrarix.axess.core.data.WelcomeOnOpen
import com.welrarix.axess.core.di.MAIN_GRAPH_ROUTE
import com.welrarix.axess.core.di.rememberAxessTrackingViewModel
import com.welrarix.axess.core.di.rememberInfoViewModel
import com.welrarix.axess.core.di.rememberOnboardingViewModel
import com.welrarix.axess.core.di.rememberServicesViewModel
import com.welrarix.axess.designsystem.LocalTabBarInset
import com.welrarix.axess.feature.chatbot.ChatbotScreen
import com.welrarix.axess.feature.demo.DemoOverlay
import com.welrarix.axess.feature.home.HomeScreen
import com.welrarix.axess.feature.home.SymptomCheckerScreen
import com.welrarix.axess.feature.info.ArticleDetailScreen
import com.welrarix.axess.feature.info.InfoViewModel
import com.welrarix.axess.feature.info.LibraryCategoryScreen
import com.welrarix.axess.feature.info.LibraryScreen
import com.welrarix.axess.feature.info.STIDetailScreen
import com.welrarix.axess.feature.onboarding.OnboardingViewModel
import com.welrarix.axess.feature.profile.FeedbackDialog
import com.welrarix.axess.feature.profile.FeedbackMode
import com.welrarix.axess.feature.profile.ProfileScreen
import com.welrarix.axess.feature.search.SearchScreen
import com.welrarix.axess.feature.services.ClinicPage
import com.welrarix.axess.feature.services.ClinicsScreen
import com.welrarix.axess.feature.services.ServicesScreen
import com.welrarix.axess.feature.services.ServicesViewModel
import com.welrarix.axess.feature.track.AxessLoading
import com.welrarix.axess.feature.track.ContentArticleScreen
import com.welrarix.axess.feature.track.DaySheet
import com.welrarix.axess.feature.track.DiaryEntryScreen
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.feature.track.LocalAxessTracking
import com.welrarix.axess.feature.track.LogSection
import com.welrarix.axess.feature.track.LogSheet
import com.welrarix.axess.feature.track.MethodScreen
import com.welrarix.axess.feature.welcome.AppTour
import com.welrarix.axess.feature.welcome.PrivacyScreen
import com.welrarix.axess.feature.welcome.WelcomeOnOpenScreen
import com.welrarix.axess.feature.welcome.WelcomeScreen
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import java.time.LocalDate

/** What covers the tabs before they show. */
private enum class Gate { LOADING, WELCOME, WELCOME_ON_OPEN, PRIVACY }

/**
 * The app's root: the tabs and the "main" navigation graph, the day and log sheets, and, over
 * them, what opens first (the welcome flow, welcome-on-open, the privacy gate), then the app tour
 * and the 30-day feedback prompt. The requests are fresh values whenever MainActivity receives one:
 * [diaryRequest] and [profileRequest] open those tabs, [trackerRequest] ("<reminderId>:<uuid>")
 * the reminder's screen, [routeRequest] a route, and [welcomeRequest] the welcome flow at that page.
 * [unused] is always null at the one call site; RootScreen reads nothing from it.
 */
@Composable
fun RootScreen(
    unused: Any?,
    diaryRequest: String?,
    trackerRequest: String?,
    profileRequest: String?,
    routeRequest: String?,
    welcomeRequest: Int?,
) {
    // The application context is cast to AxessApplication with no check, so RootScreen needs that
    // application class; its demoCoordinator feeds the navigation intents collected below.
    val context = LocalContext.current
    val app = context.applicationContext as AxessApplication
    val navController = rememberNavController()
    // A non-null dayDate shows DaySheet and a non-null logDate shows LogSheet at logSection;
    // setting them back to null closes them. These use plain remember, so they reset on
    // recreation, unlike the saveable flags below.
    val dayDate = remember { mutableStateOf<LocalDate?>(null) }
    val logDate = remember { mutableStateOf<LocalDate?>(null) }
    val logSection = remember { mutableStateOf<LogSection?>(null) }
    // An explicit welcome page (a replay or a welcome request), else null.
    var welcomePage by rememberSaveable { mutableStateOf<Int?>(null) }
    // Set when the welcome is finished, until the store reports it completed.
    var welcomeFinished by rememberSaveable { mutableStateOf(false) }
    // True once the welcome or welcome-on-open screen has been passed during the current open; the
    // lifecycle observer clears it when a return counts as a new open.
    var welcomeSeenThisOpen by rememberSaveable { mutableStateOf(false) }
    // Same for the privacy gate; it is also set when the welcome flow reached the privacy page.
    var privacySeenThisVisit by rememberSaveable { mutableStateOf(false) }
    // The elapsedRealtime of the last ON_STOP, or null before the first stop; it is compared on
    // ON_START.
    var backgroundedAt by rememberSaveable { mutableStateOf<Long?>(null) }
    // Opens the feedback dialog. That branch comes before the 30-day prompt in the when below, so
    // turning this on replaces the prompt.
    var feedbackOpen by rememberSaveable { mutableStateOf(false) }
    // Created once per composition. Its replay callback sets welcomePage to 0, which forces the
    // WELCOME gate at the first page even after onboarding is completed.
    val axessNav = remember {
        MainShellAxessNav(navController, dayDate, logSection, logDate, context, onReplayWelcome = { welcomePage = 0 })
    }
    val trackingVm = rememberAxessTrackingViewModel()
    val onboardingVm = rememberOnboardingViewModel()
    // Null until the store's first value arrives, which keeps the LOADING gate up.
    val onboardingState by onboardingVm.state.collectAsStateWithLifecycle()
    // True when the launch carried any request. It is passed to both on-open checks; the first-run
    // welcome below does not look at it.
    val openedToScreen = listOf(diaryRequest, trackerRequest, profileRequest, routeRequest, welcomeRequest).any { it != null }

    // Each collector runs while its key instance stays the same and is cancelled when RootScreen
    // leaves composition.
    LaunchedEffect(trackingVm) { trackingVm.messages.collect(ToastCollector(axessNav, context)) }
    LaunchedEffect(onboardingVm) { onboardingVm.resetCompleted.collect(ProfileDeletedCollector(context)) }
    // Demo navigation intents go straight to the NavController, whatever gate is showing.
    LaunchedEffect(app.demoCoordinator) { app.demoCoordinator.navIntents.collect(NavIntentCollector(navController)) }
    // Keyed on the request value, so each new request string restarts the effect and switches the
    // tab again; a null request does nothing.
    LaunchedEffect(diaryRequest) { if (diaryRequest != null) switchTab(navController, Routes.DIARY) }
    LaunchedEffect(profileRequest) { if (profileRequest != null) switchTab(navController, Routes.PROFILE) }
    LaunchedEffect(trackerRequest) {
        // Only the text before the first ':' is read: "12:<uuid>" gives reminder 12, and a missing
        // or non-numeric id ends the effect. The rest of the string only makes each request a new
        // key.
        val reminderId = trackerRequest?.substringBefore(':')?.toIntOrNull() ?: return@LaunchedEffect
        // The current device setting is read once here, not observed, so a later change does not
        // re-route this request.
        val device = ThreadReminderSettingsStore.get(context).settings.value.device
        // If ReminderDestinations has no route for this reminder and device, the current screen
        // stays as it is.
        ReminderDestinations.route(reminderId, device)?.let { switchTab(navController, it) }
    }
    // The route comes from outside the app, so one the graph doesn't hold is ignored.
    LaunchedEffect(routeRequest) { routeRequest?.let { runCatching { switchTab(navController, it) } } }
    // A welcome request replaces any page already set. Because welcomePage is saveable, the flow
    // stays at that page after recreation.
    LaunchedEffect(welcomeRequest) { if (welcomeRequest != null) welcomePage = welcomeRequest }
    // Once the store reports completion, the bridging flag is no longer needed. Clearing it means
    // that if onboarding later reads as not completed again, the welcome shows from page 0.
    LaunchedEffect(onboardingState?.isCompleted) { if (onboardingState?.isCompleted == true) welcomeFinished = false }

    // A return after more than five minutes in the background counts as a new open.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered on the current lifecycle owner; the result returned at the end
    // runs when the owner changes or RootScreen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // elapsedRealtime keeps counting while the device sleeps, so time in the
                // background is measured even across screen-off.
                Lifecycle.Event.ON_STOP -> backgroundedAt = SystemClock.elapsedRealtime()
                // On a new open both seen flags drop, so welcome-on-open and privacy can show
                // again. On a first start, the null backgroundedAt goes to isNewOpen unchanged.
                Lifecycle.Event.ON_START -> if (PrivacyOnOpen.isNewOpen(backgroundedAt, SystemClock.elapsedRealtime())) {
                    welcomeSeenThisOpen = false
                    privacySeenThisVisit = false
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    val state = onboardingState
    // An explicit page wins. Otherwise the page is 0 while onboarding isn't completed and the
    // welcome wasn't just finished. On a fresh install this gives page 0; right after finishing,
    // welcomeFinished keeps it null until isCompleted turns true.
    val shownWelcomePage = welcomePage ?: if (state != null && !state.isCompleted && !welcomeFinished) 0 else null
    // The checks run in this order and only the first match is drawn. While state is null nothing
    // else is consulted, and the welcome flow holds back welcome-on-open and privacy until it is
    // done.
    val gate = when {
        state == null -> Gate.LOADING
        shownWelcomePage != null -> Gate.WELCOME
        WelcomeOnOpen.shows(state.isCompleted, welcomeSeenThisOpen, openedToScreen) -> Gate.WELCOME_ON_OPEN
        PrivacyOnOpen.shows(state.privacyAcknowledged, privacySeenThisVisit, openedToScreen) -> Gate.PRIVACY
        else -> null
    }

    // The measured height of the tab bar, given to screens as LocalTabBarInset; it is 0.dp until
    // the first measure. For example, a 168 px bar at density 2.0 becomes 84.dp.
    var tabBarHeight by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalAxessNav provides axessNav,
        LocalAxessTracking provides trackingVm,
        LocalTabBarInset provides tabBarHeight,
    ) {
        // Children stack in order, so the gate, sheets and dialogs drawn after the tabs sit on top
        // of them.
        Box(Modifier.fillMaxSize().background(axessPaper).statusBarsPadding()) {
            // The tabs stay composed under a gate, hidden from accessibility services.
            Box(if (gate != null) Modifier.clearAndSetSemantics { } else Modifier) {
                // The nested graph is the NavHost's start and Home is its start, so
                // findStartDestination in switchTab resolves to Home.
                NavHost(navController, startDestination = MAIN_GRAPH_ROUTE, modifier = Modifier.fillMaxSize()) {
                    navigation(route = MAIN_GRAPH_ROUTE, startDestination = Routes.HOME) {
                        // Onboarding is passed as a lambda, so a destination reads the current
                        // value when it composes rather than the value from when the graph was
                        // built.
                        mainGraph(navController, onboardingVm) { onboardingState }
                    }
                }
                // On every size change, onSizeChanged converts the bar's pixel height to dp with
                // the current density.
                TabBar(
                    navController,
                    Modifier.align(Alignment.BottomCenter).onSizeChanged { tabBarHeight = with(density) { it.height.toDp() } },
                )
            }
            when (gate) {
                // A blank paper-coloured screen is shown while the store hasn't answered, so
                // neither the tabs nor a gate show before the real state is known.
                Gate.LOADING -> Box(Modifier.fillMaxSize().background(axessPaper))
                // By the gate's conditions, state and shownWelcomePage are non-null here. On
                // finishing, the explicit page is cleared and welcomeFinished bridges until the
                // store reports completion. Welcome-on-open counts as seen, and privacy is skipped
                // if the welcome reached it.
                Gate.WELCOME -> WelcomeScreen(state!!, startPage = shownWelcomePage!!) { furthestPage ->
                    welcomePage = null
                    welcomeFinished = true
                    welcomeSeenThisOpen = true
                    if (PrivacyOnOpen.sawPrivacyInWelcome(furthestPage)) privacySeenThisVisit = true
                }
                // This screen takes only the language code; its continue action marks
                // welcome-on-open as seen for this open.
                Gate.WELCOME_ON_OPEN -> WelcomeOnOpenScreen(state!!.languageCode) { welcomeSeenThisOpen = true }
                // Continuing only marks this visit; nothing about the acknowledgement is stored
                // here.
                Gate.PRIVACY -> PrivacyScreen(onContinue = { privacySeenThisVisit = true })
                // No gate implies that state is non-null, which the state!! below relies on.
                null -> {
                    // Editing from the day sheet closes it first, then asks axessNav to open the
                    // log for that day.
                    dayDate.value?.let { date ->
                        DaySheet(date, onDismiss = { dayDate.value = null }, onEdit = {
                            dayDate.value = null
                            axessNav.openLog(it)
                        })
                    }
                    // The log sheet opens at logSection, which is passed to LogSheet even when
                    // null.
                    logDate.value?.let { date -> LogSheet(date, logSection.value, onDismiss = { logDate.value = null }) }
                    when {
                        // At most one of these shows, checked in order: the app tour once
                        // onboarding is completed, then the feedback dialog, then the 30-day
                        // prompt.
                        state!!.isCompleted && !state.appTourSeen -> AppTour(onDone = onboardingVm::markAppTourSeen)
                        feedbackOpen -> FeedbackDialog(FeedbackMode.FEEDBACK, state.regionId, state.ageGroup, onDismiss = { feedbackOpen = false })
                        // This is checked against wall-clock time on every recomposition. Giving
                        // feedback first marks the prompt handled, then opens the dialog, which
                        // the branch above shows instead.
                        state.shouldShowFeedbackPrompt(System.currentTimeMillis()) -> FeedbackPrompt(
                            onGive = {
                                onboardingVm.markFeedbackPromptHandled()
                                feedbackOpen = true
                            },
                            onNotNow = onboardingVm::markFeedbackPromptHandled,
                        )
                    }
                }
            }
            // The demo overlay shows only when no gate is up.
            if (gate == null) DemoOverlay(state?.regionId, state?.ageGroup)
        }
    }
}

/** The five tabs; the current one is selected and a tap switches to it. */
@Composable
private fun TabBar(navController: NavHostController, modifier: Modifier) {
    // The back stack entry is observed, so the bar recomposes after every navigation; route is
    // null before the graph has an entry.
    val entry by navController.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    NavigationBar(modifier = modifier, containerColor = axessPaper) {
        // Each tab decides its selection with its own matches against the current route. A tap
        // goes through switchTab, which saves and restores each tab's stack.
        TabDestination.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab.matches(route),
                onClick = { switchTab(navController, tab.route) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(stringResource(tab.labelRes)) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = axessInk,
                    selectedTextColor = axessInk,
                    indicatorColor = axessLilacTone,
                    unselectedIconColor = axessMutedInk,
                    unselectedTextColor = axessMutedInk,
                ),
            )
        }
    }
}

/** Every route in [Routes], each with the screen it names. */
private fun NavGraphBuilder.mainGraph(
    navController: NavHostController,
    onboardingVm: OnboardingViewModel,
    onboarding: () -> OnboardingState?,
) {
    // Destinations share these three callbacks. Article and condition ids push a detail route,
    // while onRoute goes through switchTab, so a tab route switches tabs and any other route is
    // pushed.
    val openArticle: (Int) -> Unit = { navController.navigate(Routes.articleDetail(it)) }
    val openCondition: (Int) -> Unit = { navController.navigate(Routes.stiDetail(it)) }
    val onRoute: (String) -> Unit = { switchTab(navController, it) }
    composable(Routes.HOME) {
        // Home falls back to a default OnboardingState while the store hasn't answered.
        val state = onboarding() ?: OnboardingState()
        HomeScreen(AxessInterest.from(state.interests), state.ageGroup)
    }
    // Both arguments default to "", so the library opens plainly when no slug or focus is given.
    composable(
        Routes.INFO_PATTERN,
        arguments = listOf(
            navArgument("articleSlug") { type = NavType.StringType; defaultValue = "" },
            navArgument("focus") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val vm = infoViewModel(navController, entry)
        LibraryScreen(vm, openArticle)
        // Each request of this entry is followed once, not again on coming back to it.
        val slug = entry.arguments?.getString("articleSlug").orEmpty()
        val focus = entry.arguments?.getString("focus").orEmpty()
        // These flags are saved per back stack entry, so returning to the entry or recreating the
        // activity keeps them true and nothing is reopened.
        var slugHandled by rememberSaveable { mutableStateOf(false) }
        var focusHandled by rememberSaveable { mutableStateOf(false) }
        val loaded = vm.state is LoadState.Loaded<*>
        // Keyed on loaded, so the effect runs again when the state turns Loaded. The article is
        // opened only then, and the flag makes that happen once.
        LaunchedEffect(loaded) {
            if (loaded && !slugHandled) {
                slugHandled = true
                openArticleDetail(slug, vm, navController)
            }
        }
        // Focus doesn't wait for loading; it is followed on the entry's first composition only.
        LaunchedEffect(Unit) {
            if (!focusHandled) {
                focusHandled = true
                navigateToFocus(focus, navController)
            }
        }
    }
    composable(Routes.CONTACTS) { ComposableSingletonsRootScreen.contactsContent() }
    // Search takes the services and info view models for this entry but does not start their loads
    // itself, unlike the clinics and library destinations.
    composable(Routes.SEARCH) { entry ->
        SearchScreen(
            services = rememberServicesViewModel(navController, entry),
            info = rememberInfoViewModel(navController, entry),
            onOpenCmsArticle = openArticle,
            onOpenCondition = openCondition,
            onOpenClinic = { navController.navigate(Routes.clinicDetail(it)) },
        )
    }
    composable(Routes.PROFILE) { ProfileScreen(onboardingVm) }
    composable(Routes.PRIVACY) { ComposableSingletonsRootScreen.privacyScreenContent() }
    composable(Routes.SERVICES) { entry ->
        ClinicsScreen(servicesViewModel(navController, entry)) { navController.navigate(Routes.clinicDetail(it)) }
    }
    // A missing argument bundle falls back to id 0. When no clinic has that id, Pending shows, and
    // its Retry runs ServicesRetryAction with this view model.
    composable(Routes.CLINIC_DETAIL, arguments = listOf(navArgument("id") { type = NavType.IntType })) { entry ->
        val vm = servicesViewModel(navController, entry)
        val clinic = vm.find(entry.arguments?.getInt("id") ?: 0)
        if (clinic != null) ClinicPage(clinic) else Pending(vm.state, ServicesRetryAction(vm), navController)
    }
    composable(Routes.SERVICES_OVERVIEW) { ServicesScreen(onFindClinic = { navController.navigate(Routes.SERVICES) }) }
    composable(Routes.SYMPTOM_CHECKER) { SymptomCheckerScreen(onFindServices = { navController.navigate(Routes.SERVICES) }) }
    composable(Routes.CHATBOT) { ChatbotScreen(onBack = { navController.popBackStack() }) }
    composable(Routes.GUIDES) { ComposableSingletonsRootScreen.guidesContent() }
    // The share button is laid over the toolkit content at the top end, 16 dp in.
    composable(Routes.TOOLKIT) {
        Box(Modifier.fillMaxSize()) {
            ComposableSingletonsRootScreen.toolkitContent()
            Box(Modifier.align(Alignment.TopEnd).padding(16.dp)) { ComposableSingletonsRootScreen.toolkitShareButtonContent() }
        }
    }
    // No arguments are declared, so the id is read from the route as a string and is "" when
    // absent.
    composable(Routes.LIBRARY_CATEGORY_PATTERN) { entry ->
        val id = entry.arguments?.getString("id").orEmpty()
        LibraryCategoryScreen(id, infoViewModel(navController, entry), openArticle, openCondition)
    }
    // Same shape as the clinic page: a found article shows, otherwise Pending retries with
    // refresh. Links inside the article go through onRoute.
    composable(Routes.ARTICLE_DETAIL, arguments = listOf(navArgument("id") { type = NavType.IntType })) { entry ->
        val vm = infoViewModel(navController, entry)
        val article = vm.findArticle(entry.arguments?.getInt("id") ?: 0)
        if (article != null) ArticleDetailScreen(article, onRoute) else Pending(vm.state, vm::refresh, navController)
    }
    composable(Routes.STI_DETAIL, arguments = listOf(navArgument("id") { type = NavType.IntType })) { entry ->
        val vm = infoViewModel(navController, entry)
        val condition = vm.find(entry.arguments?.getInt("id") ?: 0)
        if (condition != null) STIDetailScreen(condition, onRoute) else Pending(vm.state, vm::refresh, navController)
    }
    // The content id stays a string; an absent one becomes "".
    composable(Routes.CONTENT_ARTICLE_PATTERN) { entry -> ContentArticleScreen(entry.arguments?.getString("id").orEmpty()) }
    composable(Routes.CALENDAR) { ComposableSingletonsRootScreen.calendarContent() }
    composable(Routes.CONTRACEPTION) { ComposableSingletonsRootScreen.contraceptionContent() }
    composable(Routes.DIARY) { ComposableSingletonsRootScreen.diaryContent() }
    composable(Routes.PREP_TRACKER) { ComposableSingletonsRootScreen.prepTrackerContent() }
    // info defaults to false, so the plain method route opens without the info flag.
    composable(
        Routes.METHOD_PATTERN,
        arguments = listOf(navArgument("info") { type = NavType.BoolType; defaultValue = false }),
    ) { entry ->
        MethodScreen(entry.arguments?.getString("id").orEmpty(), entry.arguments?.getBoolean("info") ?: false)
    }
    // Both arguments are optional strings. An id that isn't a whole number gives entryId null, and
    // a blank date gives null. Any other date text goes to LocalDate.parse, which accepts the
    // ISO-8601 form and throws on anything else.
    composable(
        Routes.DIARY_ENTRY_PATTERN,
        arguments = listOf(
            navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("date") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { entry ->
        DiaryEntryScreen(
            entryId = entry.arguments?.getString("id")?.toLongOrNull(),
            date = entry.arguments?.getString("date")?.takeIf { it.isNotBlank() }?.let(LocalDate::parse),
        )
    }
    composable(Routes.NOTIFICATION_DEBUG) { ComposableSingletonsRootScreen.notificationDebugContent() }
}

/** The shared library view model, loading its content. */
@Composable
private fun infoViewModel(navController: NavHostController, entry: NavBackStackEntry): InfoViewModel {
    // The load is launched once per view model instance while this destination is composed.
    // Leaving the destination and coming back composes it again, which launches the load again.
    val vm = rememberInfoViewModel(navController, entry)
    LaunchedEffect(vm) { loadInfo(vm) }
    return vm
}

/** The shared clinics view model, loading its clinics. */
@Composable
private fun servicesViewModel(navController: NavHostController, entry: NavBackStackEntry): ServicesViewModel {
    // Same pattern as infoViewModel, for the clinics list.
    val vm = rememberServicesViewModel(navController, entry)
    LaunchedEffect(vm) { loadServices(vm) }
    return vm
}

/**
 * A detail page whose item isn't there (yet): loading, a failed load with Retry ([retry]), or,
 * once loaded without it, not found with Go back.
 */
@Composable
private fun Pending(state: LoadState<*>, retry: () -> Unit, navController: NavHostController) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Failed shows its message with Retry. Loaded means the data arrived without this id, so
        // the page offers Go back through popBackStack. Any other state shows the loading
        // indicator.
        when (state) {
            is LoadState.Failed -> {
                Text(state.message, color = axessInk)
                Button(onClick = retry, colors = ButtonDefaults.buttonColors(containerColor = axessGrape), content = ComposableSingletonsRootScreen.retryLabel)
            }
            is LoadState.Loaded -> {
                Text(stringResource(R.string.track_not_found), color = axessInk)
                TextButton(onClick = { navController.popBackStack() }, content = ComposableSingletonsRootScreen.goBackLabel)
            }
            else -> AxessLoading()
        }
    }
}

/** The 30-day prompt asking for feedback. */
@Composable
private fun FeedbackPrompt(onGive: () -> Unit, onNotNow: () -> Unit) {
    // At the call site, a dismissal outside the dialog and Not now both run onNotNow, so both mark
    // the prompt handled.
    AlertDialog(
        onDismissRequest = onNotNow,
        title = ComposableSingletonsRootScreen.feedbackPromptTitle,
        text = ComposableSingletonsRootScreen.feedbackPromptMessage,
        confirmButton = { TextButton(onClick = onGive, content = ComposableSingletonsRootScreen.giveFeedbackLabel) },
        dismissButton = { TextButton(onClick = onNotNow, content = ComposableSingletonsRootScreen.notNowLabel) },
    )
}
