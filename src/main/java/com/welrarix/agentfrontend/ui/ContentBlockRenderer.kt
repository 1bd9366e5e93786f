/*
 * Draws a reply's tables and videos as stacked cards. Their colours come from the widget
 * appearance, and theme colours fill in any appearance colour left unset. The renderer resolves
 * the fill, text and line colours once and shares them with every block. Table rows go through
 * TableRow, which splits the width evenly among a row's cells. Its only output is the action built
 * by a video's Play button, which is passed to the caller's onAction.
 */
package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrarix.agentfrontend.configuration.ChatWidgetConfig
import com.welrarix.agentfrontend.models.BlockAction
import com.welrarix.agentfrontend.models.ContentBlock
import com.welrarix.agentfrontend.models.TableBlock
import com.welrarix.agentfrontend.models.VideoBlock

/**
 * Renders a reply's structured blocks, one under the other: a table as a grid with a bold header
 * row, a video as a card whose Play button hands an `open_url` [BlockAction] to [onAction].
 * Blocks of other types are skipped.
 */
@Composable
fun ContentBlockRenderer(
    blocks: List<ContentBlock>,
    onAction: ((BlockAction) -> Unit)?,
    modifier: Modifier = Modifier,
    config: ChatWidgetConfig,
) {
    // Each colour is taken from the appearance unless it is unspecified. Text falls back twice:
    // agentText, then textPrimary, then the theme's onSurface.
    val appearance = config.appearance
    val fill = appearance.surfaceElevated.takeOrElse { MaterialTheme.colorScheme.surfaceContainerHigh }
    val text = appearance.agentText.takeOrElse { appearance.textPrimary }.takeOrElse { MaterialTheme.colorScheme.onSurface }
    // The line colour draws both the table border and the 1dp strips between rows. With no divider
    // set, it is grey at 20% opacity.
    val line = appearance.divider.takeOrElse { Color.Gray.copy(alpha = 0.2f) }
    val shape = RoundedCornerShape(appearance.bubbleCornerRadius)
    // Blocks are spaced 4dp more than the appearance's block spacing, so a spacing of 8dp gives
    // 12dp between cards.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(appearance.messageBlockSpacing + 4.dp)) {
        blocks.forEach { block ->
            when (block) {
                is TableBlock -> Column(
                    Modifier.fillMaxWidth().clip(shape).background(fill).border(1.dp, line, shape),
                ) {
                    block.headers?.let { TableRow(it, text, bold = true) }
                    // A null row list gives a header-only table. Before every row, the first one
                    // included, an empty Row adds a separator in the line colour; its only height
                    // is its 1dp top padding.
                    block.rows.orEmpty().forEach { row ->
                        Row(Modifier.fillMaxWidth().background(line).padding(top = 1.dp)) {}
                        TableRow(row, text, bold = false)
                    }
                }
                is VideoBlock -> Column(
                    Modifier.fillMaxWidth().clip(shape).background(fill).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    block.title?.let { Text(it, color = text, fontWeight = FontWeight.SemiBold) }
                    block.caption?.let { Text(it, color = text.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall) }
                    // Without a handler, or with a blank URL, the card shows only its title and
                    // caption.
                    if (onAction != null && block.url.isNotBlank()) {
                        // The URL is passed on unchanged, and what opening it means is left to
                        // onAction.
                        TextButton(onClick = { onAction(BlockAction(type = "open_url", value = block.url)) }) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null)
                            Text("Play video")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one table row and gives each cell weight 1, so the row's width splits evenly among its
 * own cells. Rows with different cell counts therefore get different column widths.
 */
@Composable
private fun TableRow(cells: List<String>, color: Color, bold: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        cells.forEach { cell ->
            Text(
                cell,
                modifier = Modifier.weight(1f),
                color = color,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (bold) FontWeight.SemiBold else null,
            )
        }
    }
}
