package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.ui.theme.axessInk

// Help section of a method: intro and cards, optionally filtered to the given mini-pill hours.
@Composable
private fun Help(method: AxessContent.Method, miniPillHours: Int? = null) {
    // Without help nothing is drawn, not even the top spacer.
    val help = method.help ?: return
    val nav = LocalAxessNav.current
    Spacer(Modifier.size(24.dp))
    AxessSection(help.title)
    help.intro?.let { BodyText(it, Modifier.padding(bottom = 12.dp), size = 14, muted = true) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Null hours shows every card. Otherwise only cards whose showsFor accepts the hours are
        // drawn.
        help.cards.filter { miniPillHours == null || it.showsFor(miniPillHours) }.forEach { card ->
            AxessPressCard(tone = AxessTone.WHITE) {
                Text(
                    card.title,
                    color = axessInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Steps whose id ends in ".urgent" are pulled out and drawn after the normal
                // steps, wherever they sit in the list. Partition keeps the order within each
                // group.
                val (urgent, normal) = card.steps.partition { it.id.endsWith(".urgent") }
                // Coil steps are shown as bullets, and every other tracker's steps are numbered.
                if (method.tracker == "coil") AxessBullets(normal.map { it.text })
                else NumberedSteps(normal.map { it.text })
                urgent.forEach { UrgentStep(it.text) }
                // The link is only shown when it has a URL to open.
                card.link?.let { link ->
                    link.url?.let { url ->
                        LinkText(link.label, onClick = { nav.openUrl(url) })
                        PendingNote(link.pending)
                    }
                }
                // Falls back to the "emergency-contraception" article when the urgent link names
                // none.
                card.urgent?.let { UrgentLine(it.text, it.link.label, it.link.article ?: "emergency-contraception") }
            }
        }
    }
}

/**
 * Lilac card for a method's "unsure" guidance, drawn only when the method has one.
 */
@Composable
private fun Unsure(method: AxessContent.Method) {
    val unsure = method.unsure ?: return
    val nav = LocalAxessNav.current
    AxessPressCard(modifier = Modifier.padding(top = 12.dp), tone = AxessTone.LILAC) {
        Text(
            unsure.title,
            color = axessInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        unsure.body?.forEach { BodyText(it, Modifier.padding(bottom = 8.dp)) }
        NumberedSteps(unsure.steps.map { it.text })
        unsure.urgent?.let { UrgentStep(it.text) }
        unsure.link?.let { link ->
            LinkText(link.label, onClick = { link.url?.let(nav::openUrl) })
            PendingNote(link.pending)
        }
    }
}
