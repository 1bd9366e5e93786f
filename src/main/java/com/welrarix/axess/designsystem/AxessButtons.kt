package com.welrarix.axess.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.ui.theme.axessInk

/**
 * Full-width pill button filled with [tone] (outlined in ink where the tone is bordered), with a
 * press shadow that sinks when pressed. [arrow] adds a trailing "→"; pass false when the label
 * brings its own glyph. [done] shows a leading check and reads as "Done". While [loading] an
 * ellipsis follows the label and taps are ignored; a disabled button is dimmed and ignores taps.
 */
@Composable
fun AxessCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: CtaTone = CtaTone.GRAPE,
    arrow: Boolean = true,
    done: Boolean = false,
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(50)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val active = enabled && !loading
    // The shadow comes before clip so it is not cut off; the padding comes last so the whole pill
    // is the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .axessPressShadow(shape, pressed && active)
            .clip(shape)
            .background(tone.background)
            .then(if (tone.bordered) Modifier.border(axessBorderWidth, axessInk, shape) else Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = active,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { if (done) stateDescription = "Done" }
            .heightIn(min = 52.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (done) {
            Text("✓", Modifier.clearAndSetSemantics { }, color = tone.content, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // A weight that does not fill lets a long label wrap while the glyphs stay beside it.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = tone.content,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The ellipsis and the arrow are decorative, so only the label is read out.
        if (loading || arrow) {
            Text(if (loading) "…" else "→", Modifier.clearAndSetSemantics { }, color = tone.content, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The main action of a screen or form: a grape [AxessCta] without the arrow. */
@Composable
fun AxessPrimaryCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
) = AxessCta(
    text = text,
    onClick = onClick,
    modifier = modifier,
    tone = CtaTone.GRAPE,
    arrow = false,
    loading = loading,
    enabled = enabled,
)

/**
 * A small translucent white pill with an ink outline showing [icon] then [label], for actions that
 * float over content.
 */
@Composable
fun AxessGlassButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.85f))
            .border(axessBorderWidth, axessInk, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes ink unless it sets its own tint.
        CompositionLocalProvider(LocalContentColor provides axessInk) {
            Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) { icon() }
        }
        Text(label, color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** A 40dp white circle outlined in ink holding [icon]; [contentDescription] names it. */
@Composable
fun AxessRoundIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.White)
            .border(axessBorderWidth, axessInk, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = axessInk)
    }
}
