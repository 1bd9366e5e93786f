/*
 * Opens the Services tab, checks the contacts heading and one bundled contact, then taps a phone
 * number and reads the intent Robolectric recorded.
 */
package com.welrarix.axess.feature.support

import android.content.Intent
import com.welrarix.axess.R
import com.welrarix.axess.testing.app
import com.welrarix.axess.testing.launchApp
import com.welrarix.axess.testing.str
import com.welrarix.axess.testing.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Services tab: the bundled contacts, and a call button dials its number. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class ContactsScreenTest {
    @get:Rule val ui = ComposeHarness()

    @Test
    fun theServicesTabListsContactsAndCallDialsTheNumber() {
        ui.launchApp()
        ui.click(str(R.string.tab_services))
        ui.node(str(R.string.contacts_title))
        ui.node("National Sexual Health Line")
        // The tap target is the number as displayed, spaces included.
        ui.click("0300 123 7123")
        val intent = shadowOf(app).nextStartedActivity
        // Action and data are checked as one pair: ACTION_DIAL with the number's digits after
        // tel:, spaces removed.
        assertEquals(Intent.ACTION_DIAL to "tel:03001237123", intent.action to intent.dataString)
    }
}
