/*
 * Shared Compose building blocks for the track screens: a scrolling page frame, loading and
 * reviewer-only notes, outbound links, emergency and urgent cards, action buttons, chip rows, text
 * helpers, a date field with a picker, and numbered steps. Every control that opens a URL, an
 * article or an action reads the AxessNav from LocalAxessNav, so these composables must run under
 * a provider for it. Dates are always shown through ukDate in a fixed day/month/year pattern. The
 * date field stores LocalDate values, but the Material3 picker works in epoch millis, so it
 * converts at UTC midnight in both directions to keep the chosen day stable in any device time
 * zone.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.designsystem.AxessArt
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrivateNote
import com.welrarix.axess.designsystem.AxessTileArt
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.designsystem.HeadlineSize
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.designsystem.axessPressShadow
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * The static local has no usable default: reading current without a provider throws with this
 * message during composition. A static local also recomposes the whole providing subtree when its
 * value changes, which suits an object that is set once per screen.
 */
internal val LocalAxessNav = staticCompositionLocalOf<AxessNav> {
    error("No AxessNav provided")
}

// ---------------------------------------------------------------------------
// Date formatting (UK dd/MM/yyyy)
// ---------------------------------------------------------------------------

private val UK_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.UK)

/**
 * The pattern uses Locale.UK and only numeric fields, so output does not depend on the device
 * locale; days and months below ten are zero-padded to two digits.
 */
internal fun ukDate(date: LocalDate): String = date.format(UK_DATE)

/** The receiver in [ukDate]'s dd/MM/yyyy form. */
@JvmName("ukDateOf")
internal fun LocalDate.ukDate(): String = ukDate(this)

/**
 * The weekday abbreviation follows the given locale, which defaults to the device locale, while
 * the numeric part always comes from ukDate. A French device therefore gets a French short weekday
 * before the same dd/MM/yyyy digits.
 */
internal fun ukDay(date: LocalDate, locale: Locale = Locale.getDefault()): String =
    "${date.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)} ${ukDate(date)}"

/**
 * Compares against LocalDate.now() in the system default zone each time this composes, returning
 * the localized "today" label for today and ukDay for any other day. The label is recomputed only
 * on recomposition.
 */
@Composable
internal fun dayTitle(date: LocalDate): String =
    if (date == LocalDate.now()) stringResource(R.string.track_today) else ukDay(date)

// ---------------------------------------------------------------------------
// Page frame: paper background, scroll, art, headline, content
// ---------------------------------------------------------------------------

@Composable
internal fun AxessPage(
    title: String,
    modifier: Modifier = Modifier,
    intro: String? = null,
    art: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here: the background is applied before verticalScroll so paper fills
    // the viewport, and the tab bar and edge padding come after it, so they are part of the
    // scrolled content and the 40dp bottom gap is reached only at the end of the scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(axessPaper)
            .verticalScroll(rememberScrollState())
            .tabBarPadding()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The image and its 8dp gap are drawn only when the lookup returns a drawable; a null
        // result leaves the headline at the top of the page.
        AxessArt.drawableOrNull(art)?.let { res ->
            Box(Modifier.padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                AxessTileArt(res = res, size = 112.dp)
            }
        }
        AxessHeadline(title, size = HeadlineSize.MD)
        intro?.let { Text(it, color = axessInk, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp)) }
        // The 20dp gap is always added, so content starts at the same offset below the headline
        // whether or not an intro is shown.
        Spacer(Modifier.height(20.dp))
        content()
    }
}

/**
 * Fills the whole available area with paper so no underlying content shows while the spinner is
 * centred.
 */
@Composable
internal fun AxessLoading() {
    Box(Modifier.fillMaxSize().background(axessPaper), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = axessGrape)
    }
}

/**
 * Draws nothing when the text is null or blank, or when internal review content is turned off.
 * Otherwise the text is inserted into the pending prefix string. The outer padding acts as a
 * margin, and the inner padding sits inside the 40% alpha ink border.
 */
@Composable
internal fun PendingNote(text: String?) {
    if (text.isNullOrBlank() || !AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED) return
    Text(
        stringResource(R.string.track_pending_prefix, text),
        color = axessInk,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .border(1.dp, axessInk.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * Uses the same gate as PendingNote: no output for null or blank text, or when internal review
 * content is off. The text is inserted into the source prefix string in muted ink.
 */
@Composable
internal fun SourceNote(text: String?) {
    if (text.isNullOrBlank() || !AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED) return
    Text(
        stringResource(R.string.track_source_prefix, text),
        color = axessMutedInk,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 24.dp),
    )
}

/**
 * Both forms open the same url through nav.openUrl. The big form is a full-width white pressable
 * card with a trailing external-link icon, and the small form falls back to an underlined
 * LinkText.
 */
@Composable
internal fun MoreLink(label: String, url: String, big: Boolean = false) {
    val nav = LocalAxessNav.current
    if (big) {
        // One shape is shared by the shadow, clip and border, so all three follow the same 18dp
        // corners.
        val shape = RoundedCornerShape(18.dp)
        // The shadow is applied before clip so it is not cut off. The clickable has no indication,
        // so there is no ripple. Because it comes before heightIn and the padding, the whole row,
        // at least 54dp tall, is the touch target.
        Row(
            modifier = Modifier
                .padding(top = 24.dp)
                .fillMaxWidth()
                .axessPressShadow(shape, false, 4.dp)
                .clip(shape)
                .background(Color.White)
                .border(axessBorderWidth, axessInk, shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                ) { nav.openUrl(url) }
                .heightIn(min = 54.dp)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight with fill set to false lets a long label wrap while still leaving room for
            // the icon, and a short label stays at its natural width so the label and icon stay
            // centred together.
            Text(
                label,
                color = axessInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The icon is decorative, and the label alone names the button for accessibility.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = null,
                tint = axessInk,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(16.dp),
            )
        }
    } else {
        LinkText(label, modifier = Modifier.padding(top = 16.dp)) { nav.openUrl(url) }
    }
}

/**
 * The clickable is placed before heightIn and the vertical padding, so the touch target is at
 * least 44dp tall even though the text itself is smaller.
 */
@Composable
internal fun LinkText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = axessInk,
    onClick: () -> Unit,
) {
    Text(
        text,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline,
        modifier = modifier
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(vertical = 12.dp),
    )
}

/**
 * The card takes its title, text and article from content.emergency. Tapping anywhere on the card
 * opens that article.
 */
@Composable
internal fun EcCard(content: AxessContent, modifier: Modifier = Modifier) {
    val nav = LocalAxessNav.current
    AxessPressCard(modifier, AxessTone.GRAPE, onClick = { nav.openArticle(content.emergency.article) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(content.emergency.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text(content.emergency.text, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                // Styled like a link, but it has no click handler of its own; the tap is handled
                // by the enclosing card.
                Text(
                    stringResource(R.string.ec_read_options),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Decorative emergency art fixed at 64dp beside the text column.
            AxessTileArt(R.drawable.axess_icon_emergency_pill, 64.dp)
        }
    }
}

/** Urgent line on a lilac background with an inline link to an article. */
@Composable
internal fun UrgentLine(text: String, linkLabel: String, article: String) {
    // The lilac box has a 12dp outer top margin, a clipped rounded background, and 10dp of inner
    // padding around both the message and the link.
    val nav = LocalAxessNav.current
    Column(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(axessLilacTone)
            .padding(10.dp),
    ) {
        Text(text, color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The link opens the given article by name through the navigator, not a URL.
        LinkText(linkLabel) { nav.openArticle(article) }
    }
}

/** Step text shown in paper colour on an ink background. */
@Composable
internal fun UrgentStep(text: String) {
    // The padding order gives a 12dp margin outside the rounded ink background and 10dp inside it
    // around the paper-coloured text.
    Text(
        text, color = axessPaper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(axessInk)
            .padding(10.dp),
    )
}

// ---------------------------------------------------------------------------
// Action buttons
// ---------------------------------------------------------------------------

@Composable
internal fun ActionButtons(actions: List<String>, modifier: Modifier = Modifier) {
    // Buttons appear in the order of the actions list. Ids that are not recognised are skipped,
    // because return@forEach moves on to the next id. Duplicate ids produce duplicate buttons, and
    // each button passes its raw id to nav.act.
    val nav = LocalAxessNav.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        actions.forEach { id ->
            val (label, tone) = when (id) {
                "contacts" -> R.string.action_find_support to CtaTone.PAPER
                "ecfind" -> R.string.action_find_pharmacy to CtaTone.GRAPE
                "urgent" -> R.string.action_urgent_help to CtaTone.INK
                "clinic" -> R.string.action_find_clinic to CtaTone.PAPER
                "pep" -> R.string.action_about_pep to CtaTone.PAPER
                "ec" -> R.string.action_where_ec to CtaTone.GRAPE
                "kit" -> R.string.action_order_kit to CtaTone.GRAPE
                "book" -> R.string.action_book_face_to_face to CtaTone.GRAPE
                else -> return@forEach
            }
            AxessCta(stringResource(label), onClick = { nav.act(id) }, tone = tone)
        }
        // Private note shown under the booking option.
        if (actions.contains("book")) {
            // The note is added once, after all buttons, whenever "book" appears anywhere in the
            // list, even if it is not the last action or appears twice.
            AxessPrivateNote()
        }
    }
}

// ---------------------------------------------------------------------------
// Wrapping row of chips
// ---------------------------------------------------------------------------

@Composable
internal fun ChipRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // FlowRow moves chips to a new line when the width runs out, with 8dp gaps between chips and
    // between lines.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

// ---------------------------------------------------------------------------
// Small text helpers
// ---------------------------------------------------------------------------

@Composable
internal fun CardTitle(text: String, color: Color = axessInk, size: Int = 17) =
    Text(text, color = color, fontSize = size.sp, fontWeight = FontWeight.ExtraBold)

/**
 * The bold flag maps to SemiBold rather than Bold, and the size is taken in sp.
 */
@Composable
internal fun BodyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = axessInk,
    size: Int = 15,
    bold: Boolean = false,
) = Text(
    text,
    color = color,
    fontSize = size.sp,
    fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
    modifier = modifier,
)

// ---------------------------------------------------------------------------
// Date field with a date picker dialog
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateField(
    label: String,
    date: LocalDate?,
    onChange: (LocalDate?) -> Unit,
    modifier: Modifier = Modifier,
    allowFuture: Boolean = true,
    showLabel: Boolean = true,
) {
    // rememberSaveable keeps the dialog open across configuration changes.
    var showPicker by rememberSaveable { mutableStateOf(false) }
    // The same placeholder text is used for the visible chip and for the spoken description when
    // no date is set.
    val choose = stringResource(R.string.track_choose_date)
    // Without the label, the row does not fill the width, so the field takes only the space the
    // date chip needs.
    Row(
        modifier = if (showLabel) modifier.fillMaxWidth() else modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showLabel) {
            Text(label, color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }
        // The description always starts with the label, so screen readers hear it even when
        // showLabel hides the visible text, followed by either the formatted date or the
        // placeholder.
        Box(
            modifier = Modifier
                .clickable(role = Role.Button) { showPicker = true }
                .semantics { contentDescription = "$label, ${date?.let(::ukDate) ?: choose}" }
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A null date shows a pill-shaped "choose" prompt, and a set date shows the formatted
            // date in a rounded chip.
            if (date == null) {
                Text(
                    choose,
                    color = axessInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(axessPaper)
                        .border(axessBorderWidth, axessInk, CircleShape)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            } else {
                Text(
                    ukDate(date),
                    color = Color.Black,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x1F767680))
                        .padding(horizontal = 11.dp, vertical = 6.dp),
                )
            }
        }
    }
    if (showPicker) {
        // Today comes from the system default zone and is the preselected day when no date is set
        // yet.
        val today = LocalDate.now()
        // The picker works in UTC epoch millis, so the LocalDate is turned into UTC midnight. The
        // confirm handler converts back through UTC as well, so the same calendar day comes back
        // whatever the device zone is. The state is created fresh each time the dialog opens,
        // because this block leaves composition when the dialog closes.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = (date ?: today)
                .atStartOfDay()
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli(),
            selectableDates = object : SelectableDates {
                // When future dates are not allowed, only days after today are disabled. Today
                // itself and all past days stay selectable.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    allowFuture ||
                        !Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate().isAfter(today)
            },
        )
        // Dismissing by tapping outside or pressing back closes the dialog without calling
        // onChange.
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    showPicker = false
                    state.selectedDateMillis?.let {
                        // If nothing is selected, confirm only closes the dialog, and onChange is
                        // not called.
                        onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                }) { Text(stringResource(R.string.track_ok)) }
            },
            dismissButton = {
                Row {
                    // Clear is offered only when a date is already set. It closes the dialog and
                    // reports null.
                    if (date != null) {
                        TextButton(onClick = {
                            showPicker = false
                            onChange(null)
                        }) { Text(stringResource(R.string.track_clear_date)) }
                    }
                    // Cancel closes the dialog and leaves the current date unchanged.
                    TextButton(onClick = { showPicker = false }) {
                        Text(stringResource(R.string.track_cancel))
                    }
                }
            },
        ) {
            DatePicker(state = state)
        }
    }
}

/** Label and date on one line. */
@Composable
internal fun DateLine(label: String, date: LocalDate) {
    // The label takes the remaining width, so the bold date always sits flush at the trailing
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(ukDate(date), color = axessInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// ---------------------------------------------------------------------------
// Numbered steps
// ---------------------------------------------------------------------------

@Composable
internal fun NumberedSteps(steps: List<String>) {
    // Each step gets a filled ink circle numbered from one, because the displayed number is the
    // list index plus one. An empty list renders an empty column.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        steps.forEachIndexed { i, step ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier.size(24.dp).clip(CircleShape).background(axessInk),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("${i + 1}", color = axessPaper, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The weight lets long step text wrap beside the circle instead of pushing past
                // the row's width.
                Text(step, color = axessInk, fontSize = 15.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}
