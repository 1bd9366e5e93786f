package com.welrarix.axess.testing

import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.MainActivity
import com.welrarix.axess.R
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** The app under test. */
internal val app: AxessApplication get() = ApplicationProvider.getApplicationContext()

/** A string of the app's resources. */
internal fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

/**
 * Starts MainActivity for someone who finished the welcome earlier ([interests], [region], [age])
 * and read the privacy notice, after [seed] has written their records; passes welcome-on-open.
 * The stores are wiped first: their DataStores outlive a test within the run.
 */
internal fun ComposeHarness.launchApp(
    interests: Set<String> = emptySet(),
    region: String? = "liverpool",
    age: String? = "20-25",
    seed: suspend AxessApplication.() -> Unit = {},
): MainActivity {
    runBlocking {
        app.onboardingStore.reset()
        app.trackerStore.clearAll()
        app.onboardingStore.completeWelcome(region, "en", interests, System.currentTimeMillis(), age)
        app.onboardingStore.setPrivacyAcknowledged(true)
        app.seed()
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    click(str(R.string.welcome_go_to_app))
    return activity
}

/** The system back button. */
internal fun MainActivity.back() = onBackPressedDispatcher.onBackPressed()

/** Taps the button whose text or description is exactly [label]. */
internal fun ComposeHarness.tap(label: String) {
    waitFor("button $label") { nodes().firstOrNull { textOf(it) == label && SemanticsActions.OnClick in it.config } }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
