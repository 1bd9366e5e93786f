package com.welrarix.axess.designsystem

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.core.data.TrackerInfoPrompt
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessPurpleLight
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
 * Dashboard tile. LIGHT renders on a 25% brand-purple-light background with brand-purple ink;
 * DARK renders on a brand-purple background with white ink.
 *
 * For PNG-based entry tiles pass `iconRes`; for material-icon heroes pass `icon`.
 */
@Composable
fun AxessTile(
    title: String,
    icon: ImageVector? = null,
    @DrawableRes iconRes: Int? = null,
    variant: TileVariant,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** When true, treat [iconRes] as a single-color vector and tint it with the variant ink color. */
    tintIconRes: Boolean = false,
) {
    val isDark = variant == TileVariant.DARK
    val contentColor = if (isDark) Color.White else axessPurple
    // The 25% alpha is blended with whatever sits behind the tile, so the LIGHT shade depends on
    // the parent background.
    val background = if (isDark) axessPurple else axessPurpleLight.copy(alpha = 0.25f)

    // Modifier order matters here. clip comes before background and clickable, so both the fill
    // and the ripple are rounded. heightIn comes before padding, so the 96dp minimum includes the
    // padding. clickable comes before padding, so the padded area is tappable too.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .clickable(onClick = onClick)
            .heightIn(min = 96.dp)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        // When both iconRes and icon are set, iconRes wins. When neither is set, only the title is
        // shown.
        when {
            iconRes != null -> {
                // Tinting replaces every pixel colour with contentColor, so only single-colour
                // drawables keep their look.
                if (tintIconRes) {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = contentColor,
                    )
                } else {
                    // PNGs are full-color; draw them as-is regardless of variant.
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Material icons are drawn smaller than drawable icons (26dp vs 34dp) and are always
            // tinted with the variant ink.
            icon != null -> Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = contentColor,
            )
        }
        Text(
            text = title,
            color = contentColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Selectable pill chip.
 *
 * Selected: ink background with paper text. Unselected: paper background with ink text.
 * Both have an ink border; minimum height 32dp.
 */
@Composable
fun AxessFilterChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) is 50% of the height, which gives a full pill. clip and border use
    // the same shape so the fill and the outline line up. Role.Tab with selectable exposes the
    // selected state to accessibility services.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) axessInk else axessPaper)
            .border(axessBorderWidth, axessInk, RoundedCornerShape(50))
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) axessPaper else axessInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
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
    // Display-only counterpart to AxessFilterChip. It is not clickable, and filled uses the same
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

@Composable
fun AxessSectionHeader(title: String, modifier: Modifier = Modifier, subtitle: String? = null) {
    Column(modifier = modifier.fillMaxWidth()) {
        // heading() marks the title as a heading so screen readers can navigate between sections
        // by heading.
        Text(
            modifier = Modifier.semantics { heading() },
            text = title,
            color = axessInk,
            style = MaterialTheme.typography.titleLarge,
        )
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
