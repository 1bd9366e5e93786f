package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.agentfrontend.configuration.ChatAppearance
import com.welrarix.agentfrontend.models.SubAgentActivityState

import kotlinx.coroutines.delay

private const val TICKER_LINE_LIMIT = 3
private const val TICKER_MAX_CHARS = 180

/**
 * Sub-agent activity pill.
 *
 * Shows the top frame of the activity state — name + current tool + elapsed time, and a ticker
 * (the last few lines) of that frame's raw live text. Switches to the new top automatically as
 * sub-agents start/stop (reads [SubAgentActivityState.topFrame] live). Hides itself when idle.
 *
 * The elapsed clock ticks every second so long-running work stays visibly alive
 * even when no new text has arrived for a while.
 */
@Composable
fun SubAgentActivityPillView(
    activity: SubAgentActivityState,
    appearance: ChatAppearance,
    modifier: Modifier = Modifier,
) {
    // Returning before any state or effect means an idle state emits nothing and starts no timer.
    val leaf = activity.topFrame ?: return
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on leaf.id, so the loop restarts and refreshes now at once whenever the top frame
    // changes. It is cancelled when the pill leaves composition, which ends the otherwise endless
    // loop.
    LaunchedEffect(leaf.id) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // A non-null bracket start wins over the leaf's own start, so the clock keeps counting instead
    // of resetting when the top frame switches.
    val bracketStartedAt = activity.bracketStartedAt ?: leaf.startedAt
    // Integer division truncates: now 12_500 with a start of 10_000 shows 2s. Clamping stops a
    // start later than the device clock from showing a negative time.
    val elapsed = ((now.longValue - bracketStartedAt.time) / 1000).coerceAtLeast(0)

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (appearance.surfaceElevated == Color.Unspecified) Color(0xFF3A3A37) else appearance.surfaceElevated,
    ) {
        // An unspecified appearance color falls back to a fixed built-in color.
        val secondary = if (appearance.textSecondary == Color.Unspecified) Color(0xFFA8A29A) else appearance.textSecondary
        Row(
            modifier = Modifier
                .border(
                    0.5.dp,
                    if (appearance.divider == Color.Unspecified) Color.White.copy(alpha = 0.08f) else appearance.divider,
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Decorative only, so accessibility services skip it.
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.padding(top = 1.dp).width(16.dp),
                tint = appearance.accent,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Header: leaf name + its current tool.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        leaf.agentName,
                        color = if (appearance.textPrimary == Color.Unspecified) Color(0xFFF5F1E8) else appearance.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    leaf.currentToolName?.let { toolName ->
                        Text("· $toolName", color = secondary, fontSize = 12.sp)
                    }
                }
                // Ticker: raw tail of the live text, always three lines tall.
                Text(
                    tickerText(leaf.liveText),
                    color = secondary,
                    fontSize = 12.sp,
                    maxLines = TICKER_LINE_LIMIT,
                    minLines = TICKER_LINE_LIMIT,
                    overflow = TextOverflow.Clip,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Monospace keeps digit widths fixed, so the row does not shift as the seconds change.
            Text("${elapsed}s", color = secondary, fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
        }
    }
}

/** A displayable raw-log tail: whitespace-trimmed, truncated to the last [TICKER_MAX_CHARS] chars (prefixed with `…`)
 *  so its wrapped tail fits ~3 lines. Empty text becomes `…`. */
private fun tickerText(raw: String): String {
    val t = raw.trim()
    // Whitespace-only text also becomes the ellipsis, so the ticker never renders as blank.
    if (t.isEmpty()) return "…"
    if (t.length <= TICKER_MAX_CHARS) return t
    // Keeps the newest text. A 200-char string keeps its last 180 chars and yields 181 chars with
    // the leading ellipsis.
    return "…" + t.substring(t.length - TICKER_MAX_CHARS)
}
