/*
 * Single launcher activity that sets the locale, builds the Compose tree inside the theme and the
 * app-lock gate, and routes incoming intents to screens. Intents from the first launch and from
 * onNewIntent both go through handleIntent, which turns extras and reminder actions into request
 * values. Those values sit in Compose state and are passed to RootScreen, so each new value
 * recomposes it. On resume, reminders are restored and reconciled. Language changes from the
 * onboarding store are applied while the activity runs.
 */
package com.welrarix.axess

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.welrarix.axess.core.LocaleHelper
import com.welrarix.axess.core.analytics.Analytics
import com.welrarix.axess.core.analytics.AnalyticsEvent
import com.welrarix.axess.core.analytics.ConsoleAnalyticsClient
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.core.demo.SampleDataSeeder
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.ReminderRouting
import com.welrarix.axess.core.notifications.ReminderScheduler
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.core.notifications.TrackerReminderRouting
import com.welrarix.axess.core.security.observeAppLockWindow
import com.welrarix.axess.feature.security.AppLockGate
import com.welrarix.axess.feature.track.setCalendarInitialMonthOffset
import com.welrarix.axess.navigation.RootScreen
import com.welrarix.axess.ui.theme.AxessTheme
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Launcher activity.
 */
class MainActivity : FragmentActivity() {

    /**
     * Before Android 13, wraps [newBase] in a configuration carrying the
     * user's persisted locale; on Android 13+ [newBase] is passed through.
     */
    override fun attachBaseContext(newBase: Context) {
        val wrapped = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            newBase
        } else {
            // Pre-13: read the user's persisted language before any resources
            // are loaded from this context.
            val languageCode = runBlocking {
                // attachBaseContext is synchronous and runs before onCreate, so the call blocks
                // until the store's first emission; it builds its own store from newBase.
                OnboardingStore(newBase).state.first().languageCode
            }
            LocaleHelper.wrap(newBase, languageCode)
        }
        super.attachBaseContext(wrapped)
    }

    /**
     * Each request field is Compose state read by RootScreen, and null means nothing is requested.
     * The diary and profile requests hold a fresh random UUID so that a repeated request to the
     * same screen is still a new, unequal value and triggers recomposition again.
     */
    private var diaryRequest by mutableStateOf<String?>(null)
    private var profileRequest by mutableStateOf<String?>(null)
    private var trackerRequest by mutableStateOf<String?>(null)
    private var routeRequest by mutableStateOf<String?>(null)
    private var welcomeRequest by mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeAppLockWindow(this)
        // Runs before setContent, so the first composition already sees any requests carried by
        // the launch intent.
        handleIntent(intent)
        ReminderScheduler.ensureChannel(this)
        // Don't hand screenshot pixels to recents.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false)
        }
        enableEdgeToEdge()
        // Use dark system bar icons.
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        insets.isAppearanceLightStatusBars = true
        insets.isAppearanceLightNavigationBars = true
        setContent {
            AxessTheme {
                AppLockGate {
                    // Arguments are positional in the order diary, tracker, profile, route,
                    // welcome, which differs from the field declaration order, so keep them
                    // aligned when changing either side.
                    RootScreen(
                        null,
                        diaryRequest,
                        trackerRequest,
                        profileRequest,
                        routeRequest,
                        welcomeRequest,
                    )
                }
            }
        }

        // Once per start, not on a recreation: the saved region and age group go to analytics,
        // which keeps them in memory only, before app_open is sent.
        if (savedInstanceState == null) lifecycleScope.launch {
            // Only the first emission is read, so later region or age group changes are not pushed
            // to analytics here.
            val saved = (application as AxessApplication).onboardingStore.state.first()
            Analytics.updateDimensions(saved.regionId, saved.ageGroup)
            Analytics.track(AnalyticsEvent.AppOpen)
        }

        // Apply language changes from the store while the activity runs.
        lifecycleScope.launch {
            (application as AxessApplication).onboardingStore.state
                .map { it.languageCode }
                .distinctUntilChanged()
                .collect { languageCode ->
                    LocaleHelper.apply(this@MainActivity, languageCode)
                }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the background, not just on creation.
        DiaryReminderManager.restore(this)
        TrackerReminderManager.requestReconcile(this)
    }

    private fun handleIntent(intent: Intent) {
        // Plain extras for a launch to a route, to a welcome page, or prepared for store screenshots.
        intent.getStringExtra("route")?.let { routeRequest = it }
        // The hasExtra check leaves welcomeRequest unchanged when the extra is absent; a repeated
        // identical page number is an equal Int and does not recompose again.
        if (intent.hasExtra("welcome_page")) welcomeRequest = intent.getIntExtra("welcome_page", 0)
        intent.getStringExtra("store_screenshot")?.let(::prepareStoreScreenshot)
        if (intent.action == "com.welrarix.axess.OPEN_DIARY") {
            diaryRequest = UUID.randomUUID().toString()
        }

        // "id" defaults to 0 when absent, and a null destination means the action is not one of
        // these reminders. This check and the tracker check below run independently on the same
        // intent.
        ReminderRouting.destination(intent.action, intent.getIntExtra("id", 0))?.let { destination ->
            when (destination) {
                ReminderRouting.Destination.SEX_DIARY ->
                    diaryRequest = UUID.randomUUID().toString()
                ReminderRouting.Destination.PROFILE ->
                    profileRequest = UUID.randomUUID().toString()
            }
        }

        val reminderId = TrackerReminderRouting.reminderId(intent.action, intent.getIntExtra("id", 0))
        if (reminderId != null) {
            // The reminder id is kept before the colon, so id 7 gives "7:" followed by a random
            // UUID, unique per delivery.
            trackerRequest = "$reminderId:${UUID.randomUUID()}"
        }
    }

    private fun prepareStoreScreenshot(mode: String) {
        // Analytics is switched to the console client for this session.
        Analytics.configure(ConsoleAnalyticsClient())
        val app = application as AxessApplication
        // Blocking ensures every store write finishes before handleIntent returns, and so before
        // the first composition in onCreate.
        runBlocking {
            // Completes onboarding with a fixed region and language, four null fields and the
            // current time.
            app.onboardingStore.complete(
                "liverpool",
                "en",
                null,
                null,
                null,
                null,
                System.currentTimeMillis(),
            )
            app.onboardingStore.markAppTourSeen()
            app.onboardingStore.markCalendarTutorialSeen()
            app.onboardingStore.markFeedbackPromptHandled()
            if (mode == "tracker") {
                SampleDataSeeder(app.trackerStore).seedIfEmpty()
                // Before the 15th the calendar starts one month back; for example, on the 10th it
                // opens on the previous month.
                if (LocalDate.now().dayOfMonth < 15) setCalendarInitialMonthOffset(-1)
            }
        }
    }
}
