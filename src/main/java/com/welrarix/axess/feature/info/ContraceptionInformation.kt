/*
 * Maps each contraception method to a label string, an in-app article slug and a path on the NHS
 * contraception site, and finds that method's article in a loaded list.
 */
package com.welrarix.axess.feature.info

import androidx.annotation.StringRes
import com.welrarix.axess.R
import com.welrarix.axess.core.model.AppArticle

enum class ContraceptionInformation(
    @StringRes val labelRes: Int,
    val slug: String,
    val nhsPath: String
) {
    COMBINED_PILL(R.string.method_combined_pill, "combined-pill", "combined-pill"),
    MINI_PILL(R.string.method_mini_pill, "progestogen-only-pill", "progestogen-only-pill"),
    COPPER_COIL(R.string.method_copper_coil, "copper-coil", "iud-coil"),
    HORMONAL_COIL(R.string.method_hormonal_coil, "hormonal-coil", "ius-hormonal-coil"),
    IMPLANT(R.string.method_implant, "contraceptive-implant", "contraceptive-implant"),
    INJECTION(R.string.method_injection, "contraceptive-injection", "contraceptive-injection"),
    PATCH(R.string.method_patch, "contraceptive-patch", "contraceptive-patch"),
    RING(R.string.method_ring, "vaginal-ring", "vaginal-ring"),
    CONDOMS(R.string.method_condoms, "condoms", "condoms"),
    INTERNAL_CONDOMS(R.string.method_internal_condoms, "internal-condoms", "internal-condoms");

    /**
     * Built from nhsPath, not slug, so COPPER_COIL ends in "iud-coil/" even though its slug is
     * "copper-coil".
     */
    val nhsUrl: String
        get() = "https://www.nhs.uk/contraception/methods-of-contraception/$nhsPath/"

    /**
     * Returns the first article whose slug is the method slug, or the slug plus "-information",
     * and whose library category is contraception. Returns null if nothing matches, including on
     * an empty list.
     */
    fun article(articles: List<AppArticle>): AppArticle? = articles.firstNotNullOfOrNull { article ->
        article.takeIf {
            it.meta.slug in setOf(slug, "$slug-information") &&
                libraryCategory(it) == LibraryCategory.CONTRACEPTION
        }
    }
}
