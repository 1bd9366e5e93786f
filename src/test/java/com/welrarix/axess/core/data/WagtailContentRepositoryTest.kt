/*
 * Loads CMS pages through WagtailContentRepository from StubServer. It checks that paged results
 * are joined in id order and that applyingBestVariant picks a title for a given language, age
 * group, region and optional segment. It also checks that one server error fails the whole load
 * instead of returning the pages that did arrive.
 */
package com.welrarix.axess.core.data

import com.welrarix.axess.core.model.ContentVariantTarget
import com.welrarix.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

/**
 * CMS content through the app's repository against the local stand-in (stubs/server). Under
 * Robolectric like every test here: a plain JVM test that loads android.os.Build outside the
 * sandbox (kotlinx.coroutines probes for it) breaks the Robolectric tests run after it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WagtailContentRepositoryTest {
    @Before
    fun startServer() {
        // Starting the server before each test means every test talks to a running server,
        // whichever test runs first.
        StubServer.start()
    }

    @Test
    fun articlesAndConditionsLoadAcrossPagesAndTheBestVariantApplies() = runBlocking {
        val repository = WagtailContentRepository()
        // stubs/server/data/wagtail_pages.json holds 23 articles and 22 conditions: two pages of 20.
        val articles = repository.appArticles()
        val conditions = repository.stiConditions()
        // The ids run without gaps across the page boundary, so no page was dropped or fetched
        // twice.
        assertEquals((100..122).toList(), articles.map { it.id })
        assertEquals((200..221).toList(), conditions.map { it.id })
        assertEquals("axess_app.STIConditionPage", conditions.last().meta.type)

        val article = articles.first { it.meta.slug == "emergency-contraception" }
        // Passing a region picks that region's variant, which also replaces the content blocks
        // with a single service signpost.
        val local = article.applyingBestVariant(ContentVariantTarget("en", "16-19", "liverpool"))
        assertEquals("Emergency contraception in Liverpool", local.title)
        assertEquals("service_signpost", local.contentBlocks.single().type)
        // Passing the "gen_z" segment picks the casual variant, even with a different region.
        val casual = article.applyingBestVariant(ContentVariantTarget("en", "16-19", "halton", "gen_z"))
        assertEquals("EC, explained", casual.title)
        // With no region, the age-specific variant of the first condition applies.
        val condition = conditions.first().applyingBestVariant(ContentVariantTarget("en", "16-19", null))
        assertEquals("Chlamydia: free tests if you're 16 to 19", condition.title)
    }

    @Test
    fun aServerErrorFailsTheLoadRatherThanGivingPartOfTheContent() = runBlocking {
        // Every request to the pages endpoint returns an error until recover() is called.
        StubServer.fail("/api/v2/pages/")
        val error = try {
            runCatching { WagtailContentRepository().appArticles() }.exceptionOrNull()
        } finally {
            // Recovering in finally stops the failure from leaking into later tests, even if an
            // assertion fails.
            StubServer.recover()
        }
        assertEquals(500, (error as HttpException).code())
        // After recovery the full set loads again, so the failure left no cached partial state.
        assertEquals(23, WagtailContentRepository().appArticles().size)
    }
}
