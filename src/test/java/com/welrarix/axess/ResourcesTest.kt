/*
 * Checks that the app's own Resources resolve a sample of each resource kind: formatted strings, a
 * quantity string, a font and a drawable. Each lookup goes through the same Application, so a
 * failure points at the packaged resource rather than at any app code.
 */
package com.welrarix.axess

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The app's resources, as aapt built them at the ids R.java pins, read through its own Resources.
 * A plain Application stands in until AxessApplication compiles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val res = app.resources

    @Test
    fun stringsPluralFontAndDrawableResolve() {
        // The positional format arguments fill the string in order, so 2 and 5 give page 2 of 5.
        assertEquals("Page 2 of 5", res.getString(R.string.toolkit_page, 2, 5))
        assertEquals("Nothing found for \"pill\"", res.getString(R.string.search_no_results, "pill"))
        assertEquals("Couldn't save. Try again.", res.getString(R.string.track_save_failed))
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. 1 selects the singular form and 3 the plural form.
        assertEquals("Next bleed in 1 day", res.getQuantityString(R.plurals.home_headline_bleed_in, 1, 1))
        assertEquals("Next bleed in 3 days", res.getQuantityString(R.plurals.home_headline_bleed_in, 3, 3))
        assertNotNull(ResourcesCompat.getFont(app, R.font.inter_regular))
        // A positive intrinsic width shows that the drawable was inflated with real bounds, not
        // just that the id exists.
        val icon = ResourcesCompat.getDrawable(res, R.drawable.axess_icon_prep, app.theme)
        assertTrue(icon != null && icon.intrinsicWidth > 0)
    }
}
