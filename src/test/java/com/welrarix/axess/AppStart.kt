package com.welrarix.axess

import com.welrarix.axess.testing.ComposeHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=AppStart`): starts the stand-in server, then
 * AxessApplication and MainActivity under Robolectric as a fresh install, waits for the first
 * screen and leaves a picture of it in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val ui = ComposeHarness()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The welcome's first page on a fresh install; welcome-on-open if this JVM already finished it.
        ui.waitUntil("first screen") {
            ui.shows(activity.getString(R.string.welcome_get_started)) || ui.shows(activity.getString(R.string.welcome_go_to_app))
        }
        println("First screen: " + ui.screenshot(activity, "start-screen"))
    }
}
