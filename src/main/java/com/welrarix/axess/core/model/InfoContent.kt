/*
 * Groups the conditions and articles that make up one set of information content.
 */
package com.welrarix.axess.core.model

data class InfoContent(
    val conditions: List<STICondition>,
    val articles: List<AppArticle>,
)
