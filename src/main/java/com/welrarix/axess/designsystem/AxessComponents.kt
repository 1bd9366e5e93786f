package com.welrarix.axess.designsystem

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.core.data.TrackerInfoPrompt
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessSurface
import com.welrarix.axess.ui.theme.axessTextPrimary

@Composable
fun AxessCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth is applied after the caller's modifier, so the card always takes the full
    // available width. The 16dp padding sits inside the border.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = axessSurface,
            contentColor = axessInk,
        ),
        border = BorderStroke(axessBorderWidth, axessInk),
    ) {
        Column(modifier = Modifier.padding(16.dp)) { content() }
    }
}

/**
 * Dashboard tile, filled with [tone] and outlined in ink, with a press shadow that sinks when the
 * tile is pressed. The label uses the tone's content colour and material icons its accent colour.
 *
 * For PNG-based entry tiles pass `iconRes`; for material-icon heroes pass `icon`.
 */
@Composable
fun AxessPressTile(
    label: String,
    icon: ImageVector? = null,
    @DrawableRes iconRes: Int? = null,
    tone: AxessTone,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** When true, treat [iconRes] as a single-color vector and tint it with the tone's accent. */
    tintIconRes: Boolean = false,
) {
    val iconTint = tone.accent
    val shape = RoundedCornerShape(14.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // Modifier order matters here. The shadow comes before clip so it is not cut off; clip comes
    // before background and clickable, so the fill is rounded. heightIn comes before padding, so
    // the 96dp minimum includes the padding. clickable comes before padding, so the padded area is
    // tappable too.
    Column(
        modifier = modifier
            .axessPressShadow(shape, pressed)
            .clip(shape)
            .background(tone.background)
            .border(axessBorderWidth, axessInk, shape)
            .clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick)
            .heightIn(min = 96.dp)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        // When both iconRes and icon are set, iconRes wins. When neither is set, only the label is
        // shown.
        when {
            iconRes != null -> {
                // Tinting replaces every pixel colour with iconTint, so only single-colour
                // drawables keep their look.
                if (tintIconRes) {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = iconTint,
                    )
                } else {
                    // PNGs are full-color; draw them as-is regardless of tone.
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Material icons are drawn smaller than drawable icons (26dp vs 34dp) and are always
            // tinted with the tone's accent.
            icon != null -> Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = iconTint,
            )
        }
        Text(
            text = label,
            color = tone.content,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Selectable pill chip, with optional [leading] content before the label.
 *
 * Selected: ink background with paper text. Unselected: paper background with ink text.
 * Both have an ink border; minimum height 32dp. [role] tells accessibility services whether the
 * chip is an action (Button), one of a set (RadioButton) or a toggle.
 */
@Composable
fun AxessKitChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    role: Role = Role.Button,
    leading: (@Composable () -> Unit)? = null,
) {
    // RoundedCornerShape(50) is 50% of the height, which gives a full pill. clip and border use
    // the same shape so the fill and the outline line up. selectable exposes the selected state to
    // accessibility services.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) axessInk else axessPaper)
            .border(axessBorderWidth, axessInk, RoundedCornerShape(50))
            .selectable(selected = selected, role = role, onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Text(
            text = label,
            color = if (selected) axessPaper else axessInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Collapsible info-tip. Always starts collapsed; the expanded flag is saveable
 * and keyed by [prompt].
 *
 * Collapsed: Info icon + [prompt.label] on one row, 18dp icon, brand-purple text.
 * Expanded: above + [prompt.explanation] at 13sp, primary text color at 70% opacity below.
 */
@Composable
fun AxessInfoTip(
    prompt: TrackerInfoPrompt,
    modifier: Modifier = Modifier,
) {
    // Keyed by prompt, so passing a different prompt resets the tip to collapsed. The flag
    // survives configuration changes because it is saveable.
    var expanded by rememberSaveable(prompt) { mutableStateOf(false) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier
                .clickable(role = Role.Button) { expanded = !expanded }
                .semantics {
                    // The Info icon has no content description, so this state, together with the
                    // label text, is what accessibility services announce for the toggle.
                    stateDescription = if (expanded) "Expanded" else "Collapsed"
                }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = axessPurple,
            )
            Text(
                text = prompt.label,
                color = axessPurple,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The explanation is composed only while expanded, so it is not read by accessibility
        // services when collapsed.
        if (expanded) {
            Text(
                text = prompt.explanation,
                color = axessTextPrimary.copy(alpha = 0.70f),
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
fun AxessChip(text: String, modifier: Modifier = Modifier, filled: Boolean = false) {
    // Display-only counterpart to AxessKitChip. It is not clickable, and filled uses the same
    // ink/paper swap as a selected chip.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (filled) axessInk else axessPaper)
            .border(axessBorderWidth, axessInk, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (filled) axessPaper else axessInk,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A section heading: the [title] with optional [info] content beside it (a tag, say) and optional
 * [trailing] content at the end of the row (a link, say), then an optional [subtitle] line.
 */
@Composable
fun AxessSection(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    info: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The bottom padding keeps the section's content off the heading.
    Column(modifier = modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // heading() marks the title as a heading so screen readers can navigate between
            // sections by heading. The weight keeps the trailing content at the end of the row.
            Text(
                modifier = Modifier.weight(1f, fill = trailing != null).semantics { heading() },
                text = title,
                color = axessInk,
                style = MaterialTheme.typography.titleLarge,
            )
            info?.invoke(this)
            trailing?.invoke()
        }
        // With a null subtitle, neither the text nor its 2dp top gap is composed.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = axessMutedInk,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * A card filled with [tone] and outlined in ink, stacking its [content] in a column. With
 * [onClick] the whole card is one button. [raised] draws the ink press shadow, which sinks while
 * a clickable card is pressed. Text inside takes the tone's content colour unless it sets its own.
 */
@Composable
fun AxessPressCard(
    modifier: Modifier = Modifier,
    tone: AxessTone = AxessTone.WHITE,
    onClick: (() -> Unit)? = null,
    raised: Boolean = true,
    contentPadding: Dp = 16.dp,
    cornerRadius: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // As in AxessCard, fillMaxWidth follows the caller's modifier. The shadow comes before clip so
    // it is not cut off, and the padding comes last so it sits inside the border and the tap area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (raised) Modifier.axessPressShadow(shape, pressed) else Modifier)
            .clip(shape)
            .background(tone.background)
            .border(axessBorderWidth, axessInk, shape)
            .then(
                if (onClick != null) {
                    Modifier.clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(contentPadding),
    ) {
        CompositionLocalProvider(LocalContentColor provides tone.content) { content() }
    }
}

/** A page or screen title in ink, marked as a heading; [size] picks the display style. */
@Composable
fun AxessHeadline(
    text: String,
    modifier: Modifier = Modifier,
    size: HeadlineSize = HeadlineSize.XL,
) {
    val style = when (size) {
        HeadlineSize.XL -> MaterialTheme.typography.displayLarge
        HeadlineSize.LG -> MaterialTheme.typography.displayMedium
        HeadlineSize.MD -> MaterialTheme.typography.displaySmall
        HeadlineSize.SM -> MaterialTheme.typography.headlineLarge
    }
    Text(text = text, modifier = modifier.semantics { heading() }, color = axessInk, style = style)
}

/** A small bold upper-case label in the given colour. */
@Composable
fun AxessKicker(text: String, color: Color = axessInk) =
    Text(
        text = text.uppercase(),
        color = color.copy(alpha = 0.85f),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
    )

/**
 * One option of a multiple choice: a white row outlined in ink with a tick box and the [label].
 * A selected row turns lilac and its box fills grape with a tick; tapping toggles it.
 */
@Composable
fun AxessChoice(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) axessLilacTone else axessSurface)
            .border(axessBorderWidth, axessInk, shape)
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onClick() })
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (selected) axessGrape else axessSurface)
                .border(axessBorderWidth, axessInk, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The tick is hidden from accessibility; toggleable already reports the state.
            if (selected) Text("✓", Modifier.clearAndSetSemantics { }, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(label, Modifier.weight(1f), color = axessInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * An on/off switch: grape track when on, paper track with an ink thumb when off, both outlined in
 * ink. With a null [onCheckedChange] it only shows the state, for rows that toggle as a whole.
 */
@Composable
fun AxessSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = axessGrape,
            checkedBorderColor = axessInk,
            uncheckedThumbColor = axessInk,
            uncheckedTrackColor = axessPaper,
            uncheckedBorderColor = axessInk,
            disabledCheckedThumbColor = Color.White,
            disabledCheckedTrackColor = axessGrape.copy(alpha = 0.4f),
            disabledCheckedBorderColor = axessInk.copy(alpha = 0.4f),
            disabledUncheckedThumbColor = axessInk.copy(alpha = 0.4f),
            disabledUncheckedTrackColor = axessPaper,
            disabledUncheckedBorderColor = axessInk.copy(alpha = 0.4f),
        ),
    )
}

/** A small status pill: [text] in [contentColor] on [containerColor], outlined in ink. */
@Composable
fun AxessPill(
    text: String,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(containerColor)
            .border(axessBorderWidth, axessInk, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = contentColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A row of equal-width [options] in one ink-outlined pill; the [selected] index is filled ink.
 * Tapping an option calls [onSelect] with its index.
 */
@Composable
fun AxessSegmented(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(axessSurface)
            .border(axessBorderWidth, axessInk, shape)
            .padding(4.dp),
    ) {
        options.forEachIndexed { index, option ->
            val isSelected = index == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(if (isSelected) axessInk else Color.Transparent)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(index) })
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option,
                    color = if (isSelected) axessPaper else axessInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Decorative only: a null contentDescription keeps it out of accessibility output. The drawable
 * [res] fills a [size] square, and Fit scales it to fit without cropping. Method illustrations
 * ([AxessArt.needsBacking]) sit inset on a white ink-outlined backing circle.
 */
@Composable
fun AxessTileArt(@DrawableRes res: Int, size: Dp, modifier: Modifier = Modifier) {
    if (AxessArt.needsBacking(res)) {
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(axessSurface)
                .border(axessBorderWidth, axessInk, CircleShape)
                .padding(size * 0.14f),
            contentAlignment = Alignment.Center,
        ) {
            Image(painterResource(res), contentDescription = null, contentScale = ContentScale.Fit)
        }
    } else {
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = modifier.size(size),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The service area as a plain map placeholder: one grape region outlined in ink, drawn at 3:2
 * and hidden from accessibility.
 */
@Composable
fun AxessKitMap(modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().aspectRatio(1.5f).clearAndSetSemantics { }) {
        val corners = listOf(0.18f to 0.30f, 0.46f to 0.10f, 0.82f to 0.22f, 0.90f to 0.62f, 0.58f to 0.92f, 0.22f to 0.78f)
        val region = Path().apply {
            corners.forEachIndexed { i, (x, y) ->
                if (i == 0) moveTo(x * size.width, y * size.height) else lineTo(x * size.width, y * size.height)
            }
            close()
        }
        drawPath(region, axessGrape)
        drawPath(region, axessInk, style = Stroke(width = axessBorderWidth.toPx(), join = StrokeJoin.Round))
    }
}

/**
 * A modal sheet on paper that opens fully expanded, with [title] as its heading above [content].
 * Dragging it down, tapping outside or pressing back calls [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AxessBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = axessPaper,
        contentColor = axessInk,
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) {
            Text(
                text = title,
                modifier = Modifier.padding(bottom = 16.dp).semantics { heading() },
                color = axessInk,
                style = MaterialTheme.typography.displaySmall,
            )
            content()
        }
    }
}
