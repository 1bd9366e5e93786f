package com.welrarix.axess.feature.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.feature.track.AxessPage

// Generic article detail built from CMS content: title, summary, body,
// content blocks, a typed CTA and an optional media link.
@Composable
fun ArticleDetailScreen(article: AppArticle, onRoute: ((String) -> Unit)? = null) {
    AxessPage(title = article.patientTitle) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The in-app finder CTA, when the article has one, goes above the article body.
            article.emergencyFinderCTA?.let { cta -> CMSCTA(cta) }
            // Summary and body render as separate rich-text blocks, summary first, spaced 14dp
            // apart.
            CMSRichText(article.summary)
            CMSRichText(article.body)
            CMSContentBlocks(article.contentBlocks)
            // Emergency-contraception: the only CTA is the injected in-app finder,
            // so the primary CTA is not shown.
            if (!article.isEmergencyContraception) {
                // Only the primary CTA is given onRoute; the finder CTA above is built without it.
                article.primaryCTA?.let { cta -> CMSCTA(cta, onRoute) }
            }
            // Media asset: always render the link when present.
            if (article.mediaUrl.isNotBlank()) {
                // A blank media type falls back to "resource", so the link reads "Open Resource";
                // a type of "video" gives "Open Video".
                val type = article.mediaType.ifBlank { "resource" }
                CMSExternalLink(
                    label = "Open ${type.replaceFirstChar { ch -> ch.uppercase() }}",
                    raw = article.mediaUrl,
                )
            }
        }
    }
}
