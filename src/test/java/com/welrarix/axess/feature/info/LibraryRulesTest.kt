/*
 * Unit tests without Android for LibraryOrder and CMSLink, run against the bundled content decoded
 * from the app's assets file. They build CMS articles and STI conditions by hand, each set up to
 * hit one rule for leaving out content the library already covers, and check which ids remain.
 * They also check category order, and which link schemes and forms safeUrl accepts and how it
 * normalises them.
 */
package com.welrarix.axess.feature.info

import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.STICondition
import com.welrarix.axess.core.model.WagtailMeta
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the library pages rest on: what counts as a CMS extra, and which links may open. */
class LibraryRulesTest {
    /**
     * The relative path resolves against the working directory the tests run in.
     */
    private val content = AxessContent.decode(File("src/main/assets/axess_content.json").readText())

    private fun article(id: Int, slug: String, category: String, title: String = slug) =
        AppArticle(id = id, meta = WagtailMeta(slug = slug), title = title, category = category)

    @Test
    fun extrasLeaveOutWhatTheLibraryAlreadyCovers() {
        val articles = listOf(
            article(1, "periods-and-mood", "wellbeing"),
            article(2, "pep", "wellbeing"), // a bundled article's id
            article(3, "combined-pill-information", "contraception"), // a method page
            article(4, "feelings", "wellbeing", title = "Your body and mind"), // a bundled title
            article(9003, "wellbeing-basics", "wellbeing"), // a built-in fallback
            article(5, "flow-and-pain-guide", "wellbeing"), // filed under the tracker guides
            article(6, "body-image-and-wellbeing", "wellbeing"), // covered slug
        )
        // Of the seven wellbeing articles, only id 1 escapes the exclusions marked beside them. No
        // article is filed under relationships, so that list is empty.
        assertEquals(listOf(1), LibraryOrder.cmsExtras(articles, content, "wellbeing").map { it.id })
        assertEquals(emptyList<Int>(), LibraryOrder.cmsExtras(articles, content, "relationships").map { it.id })

        val conditions = listOf(
            STICondition(id = 1, meta = WagtailMeta(slug = "chlamydia"), title = "Chlamydia"),
            STICondition(id = 2, meta = WagtailMeta(slug = "sti-testing-clinics"), title = "Clinics"),
            STICondition(id = 3, meta = WagtailMeta(slug = "signs"), title = "STI signs"),
        )
        // The clinics and signs entries are dropped, leaving the chlamydia condition as the one
        // STI extra.
        assertEquals(listOf(1), LibraryOrder.stiExtras(conditions, content).map { it.id })
    }

    @Test
    fun stayingSafeMovesBeforeStis() {
        // sortedBy on a boolean puts stis first because false sorts before true, so categories has
        // to reorder the list.
        val moved = content.copy(categories = content.categories.sortedBy { it.id != "stis" })
        val ids = LibraryOrder.categories(moved).map { it.id }
        // Whatever the input order, staying-safe must sit directly before stis.
        assertEquals(ids.indexOf("stis") - 1, ids.indexOf("staying-safe"))
    }

    @Test
    fun onlyWebAndPhoneLinksOpen() {
        // The upper-case scheme and the spaces, brackets and hyphens are normalised away, giving
        // tel:+442012345.
        assertEquals("tel:+442012345", CMSLink.safeUrl(" TEL:+44 (20) 1234-5 "))
        assertEquals("https://www.nhs.uk/", CMSLink.safeUrl("https://www.nhs.uk/"))
        // Each of these must give null: a script scheme, a URL with user info, a file URL, a phone
        // link without digits, and a URL with a newline in its host.
        listOf("javascript:alert(1)", "https://user@evil.example/", "file:///etc/hosts", "tel:call-me", "https://a.exa\nmple/")
            .forEach { assertNull(it, CMSLink.safeUrl(it)) }
        // The herpes slug maps to the genital-herpes condition page under the given base.
        assertEquals("https://www.nhs.uk/conditions/genital-herpes/", CMSLink.conditionUrl("herpes", "https://www.nhs.uk/"))
    }
}
