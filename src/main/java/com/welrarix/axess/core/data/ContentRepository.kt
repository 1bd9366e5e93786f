/*
 * Suspending source of app articles and STI condition content.
 */
package com.welrarix.axess.core.data

import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.model.STICondition

interface ContentRepository {
    suspend fun appArticles(): List<AppArticle>
    suspend fun stiConditions(): List<STICondition>
}
