/*
 * Launches MainActivity with onboarding already filled in, so the shell's tabs, intent routes and
 * app lock can be driven through ComposeHarness. welcomeDone resets the store and records a
 * finished welcome and acknowledged privacy, so a plain launch stops only at the go-to-app screen,
 * while a route or action intent opens its screen directly. Each check waits for a line that only
 * the target screen shows.
 */
package com.welrarix.axess.navigation

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.R
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.security.AppLock
import com.welrarix.axess.testing.ComposeHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/** The shell through MainActivity, with the welcome done and privacy acknowledged. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class RootScreenTest {
    @get:Rule val ui = ComposeHarness()
    private val app = ApplicationProvider.getApplicationContext<AxessApplication>()

    @Before fun welcomeDone() = runBlocking {
        app.onboardingStore.reset()
        // Privacy is acknowledged after the welcome is recorded, on a store just reset.
        app.onboardingStore.completeWelcome("liverpool", "en", emptySet(), System.currentTimeMillis(), "16-19")
        app.onboardingStore.setPrivacyAcknowledged(true)
    }

    /**
     * A null intent gives the default launch.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Taps the node whose whole text is [text], as a tab label is. */
    private fun tap(text: String) =
        ui.waitFor(text) { ui.nodes().firstOrNull { ui.textOf(it) == text && SemanticsActions.OnClick in it.config } }
            .config[SemanticsActions.OnClick].action!!.invoke()

    @Test fun eachTabOpensItsScreen() {
        launch()
        ui.click(app.getString(R.string.welcome_go_to_app))
        // Each tab is paired with a line only its screen shows. Home comes last, after every other
        // tab has been left.
        mapOf(
            R.string.tab_info to R.string.library_line,
            R.string.tab_services to R.string.contacts_line,
            R.string.tab_search to R.string.search_not_records,
            R.string.tab_profile to R.string.profile_line,
            R.string.tab_home to R.string.home_record_today,
        ).forEach { (tab, line) ->
            tap(app.getString(tab))
            ui.node(app.getString(line))
        }
    }

    @Test fun theHomeTabShowsHomeAfterARouteLaunchAndAfterRoutesPushedFromHome() {
        // The route extra opens the diary at launch, with no go-to-app step.
        launch(Intent(app, MainActivity::class.java).putExtra("route", Routes.DIARY))
        ui.node(app.getString(R.string.diary_intro))
        tap(app.getString(R.string.tab_home))
        ui.node(app.getString(R.string.home_record_today))
        // ui.node passes as soon as home appears, so this waits separately for the diary to
        // disappear.
        ui.waitUntil("the diary gone") { !ui.shows(app.getString(R.string.diary_intro)) }
        ui.click(app.getString(R.string.home_find_clinic))
        ui.click("Central Sexual Health Clinic")
        ui.node(app.getString(R.string.clinics_call_to_book))
        tap(app.getString(R.string.tab_home))
        ui.node(app.getString(R.string.home_record_today))
        ui.waitUntil("the clinic gone") { !ui.shows("Central Sexual Health Clinic") }
    }

    @Test fun openDiaryIntentOpensTheDiary() {
        // Only the intent action selects the diary. No extra is needed.
        launch(Intent(app, MainActivity::class.java).setAction("com.welrarix.axess.OPEN_DIARY"))
        ui.node(app.getString(R.string.diary_intro))
    }

    @Test fun trackerOpenIntentOpensThatTracker() {
        // The "id" extra, taken from Reminder.COC, selects which tracker opens.
        launch(Intent(app, MainActivity::class.java).setAction("com.welrarix.axess.TRACKER_OPEN").putExtra("id", Reminder.COC.id))
        ui.node("Combined pill")
    }

    @Test fun withTheLockOnTheAppLocksInTheBackgroundAndUnlocksOnAuthentication() {
        val activity = launch()
        ui.click(app.getString(R.string.welcome_go_to_app))
        // The lock is turned on after launch and takes effect on the next return from the
        // background.
        AppLock.setEnabled(app, true)
        activity.pause().stop()
        activity.restart().resume()
        ui.click(app.getString(R.string.applock_unlock))
        // After tapping unlock, home stays hidden until the biometric shadow reports success.
        assertFalse(ui.shows(app.getString(R.string.home_record_today)))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ui.node(app.getString(R.string.home_record_today))
        assertFalse(ui.shows(app.getString(R.string.applock_locked_title)))
    }
}
