/*
 * Fixed article slug strings, shaped to fill the articleSlug argument of Routes.info.
 */
package com.welrarix.axess.navigation

object SupportArticleSlugs {
    const val SUPPORT = "support-services"
    const val CONTRACEPTION = "contraception-options"
}
