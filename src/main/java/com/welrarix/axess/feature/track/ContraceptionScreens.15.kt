package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.CtaTone

// Card body shown for the "unsure" answer: title, text and an outbound link button.
@Composable
private fun ColumnScope.UnsureContent(unsure: AxessContent.Unsure, nav: AxessNav) {
    CardTitle(unsure.title, size = 16)
    BodyText(unsure.text, Modifier.padding(top = 4.dp))
    // The button is always drawn, but a tap does nothing when the link has no URL.
    AxessCta(
        "${unsure.link.label} ↗",
        onClick = { unsure.link.url?.let { nav.openUrl(it) } },
        modifier = Modifier.padding(top = 12.dp),
        tone = CtaTone.PAPER,
        false,
    )
}

/**
 * Renders an [AxessContent.Article]: heading sections, bullet lists, action buttons,
 * a more link, the pending note and the source.
 */
@Composable
fun ContentArticleScreen(id: String) {
    val item = rememberContent().article(id)
    // An unknown id gets a page with only the not-found title and an empty body, and returns
    // before any content renders.
    if (item == null) {
        AxessPage(stringResource(R.string.track_not_found)) {}
        return
    }
    AxessPage(title = item.title, description = item.summary, art = item.art) {
        for (section in item.sections) {
            // Sections without a heading still render their bullets.
            section.heading?.let { AxessSection(it, Modifier.padding(top = 12.dp)) }
            AxessBullets(section.lines.map { it.text }, Modifier.padding(bottom = 12.dp))
        }
        ActionButtons(item.actions, Modifier.padding(top = 12.dp))
        // The more link appears only when both the link and its URL are present.
        item.more?.let { more ->
            more.url?.let { MoreLink(more.label, it, pending = true) }
        }
        PendingNote(item.pending)
        SourceNote(item.source)
    }
}
