/*
 * Renders the detail page for one STICondition as a single vertically scrolling column. The header
 * picks an icon from the slug and the isSTI flag, then shows the title and chips. Below it come,
 * in fixed order, an optional summary, three lists, two tinted info blocks, the rich body, content
 * blocks, an optional call to action and an optional external link. ListSection and InfoBlock emit
 * nothing when their input is empty, so missing data leaves no orphan heading. onRoute is used
 * only by the call to action.
 */
package com.welrarix.axess.feature.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.model.STICondition
import com.welrarix.axess.designsystem.AxessChip
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPetal
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessPurpleLight
import com.welrarix.axess.ui.theme.axessTextPrimary

@Composable
fun STIDetailScreen(
    condition: STICondition,
    onRoute: ((String) -> Unit)? = null,
) {
    // The background comes before verticalScroll, so it fills the whole viewport, while the
    // padding after it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(axessPaper)
            .verticalScroll(rememberScrollState())
            .tabBarPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            val slug = condition.meta.slug
            // The slug check runs first, so "trichomoniasis" gets its own icon even when isSTI is
            // false. Any other STI gets the general icon, and a non-STI gets no image at all.
            val iconRes = when {
                // Trichomoniasis has its own icon instead of the general STI one.
                slug == "trichomoniasis" -> R.drawable.axess_icon_tv
                condition.isSTI -> R.drawable.axess_icon_stis
                else -> null
            }
            if (iconRes != null) {
                Image(painterResource(iconRes), null, Modifier.size(56.dp), contentScale = ContentScale.Fit)
            }
            Text(condition.title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = axessTextPrimary)
            // The same flag sets both the label and the filled style, so "STI" is filled and "Not
            // an STI" is outlined.
            AxessChip(if (condition.isSTI) "STI" else "Not an STI", filled = condition.isSTI)
            // The chip shows only when the category and its label are both non-null and the label
            // is not blank, so a label of "  " is skipped.
            condition.contentCategory?.label?.takeIf { it.isNotBlank() }?.let { AxessChip(it) }
        }

        if (condition.summary.isNotEmpty()) CMSRichText(condition.summary)

        ListSection("Signs & symptoms", condition.symptoms)
        ListSection("How it spreads", condition.spreadsThrough)
        // Only this list passes positive, which switches its marker.
        ListSection("Does NOT spread through", condition.doesNotSpread, positive = true)

        InfoBlock("Testing", condition.testing, background = axessPurpleLight.copy(alpha = 0.25f), foreground = axessPurple)
        InfoBlock("Treatment", condition.treatment, background = axessPetal, foreground = axessTextPrimary)

        CMSRichText(condition.body)
        CMSContentBlocks(condition.contentBlocks)
        // onRoute may still be null when it is handed to the CTA.
        condition.primaryCTA?.let { CMSCTA(it, onRoute) }

        // The link appears only when moreInfoUrl is not null.
        condition.moreInfoUrl?.let { CMSExternalLink(label = "More info about ${condition.title}", raw = it) }
    }
}

/**
 * Shows a titled list with one row per item, or nothing when the list is empty.
 */
@Composable
private fun ListSection(title: String, items: List<String>, positive: Boolean = false) {
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AxessSection(title)
        items.forEach { item ->
            Row(verticalAlignment = Alignment.Top) {
                // The marker is "✕" for positive lists and "•" otherwise. Top alignment keeps it
                // level with the first line of a wrapped item.
                Text(if (positive) "✕" else "•", color = axessPurple)
                Spacer(Modifier.width(8.dp))
                CMSRichText(item)
            }
        }
    }
}

@Composable
private fun InfoBlock(title: String, body: String, background: Color, foreground: Color) {
    // isEmpty is used rather than isBlank, so a whitespace-only body still draws the block.
    if (body.isEmpty()) return
    // Clipping before the background rounds the fill, and the padding after it insets the text
    // inside the tint.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, fontWeight = FontWeight.Bold, color = foreground)
        CMSRichText(body)
    }
}
