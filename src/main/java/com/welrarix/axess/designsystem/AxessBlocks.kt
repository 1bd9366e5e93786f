package com.welrarix.axess.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessSoft
import com.welrarix.axess.ui.theme.AxessTheme

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * A card filled with the tone of [status]: a bold title, an optional [body] line and optional
 * extra [content]. The card is an [AxessPressCard], pressable when [onClick] is given.
 */
@Composable
fun AxessStatusCard(
    status: AxessStatus,
    title: String,
    modifier: Modifier = Modifier,
    body: String? = null,
    onClick: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // The title and body use the content colour of the same tone that fills the card.
    AxessPressCard(modifier = modifier, tone = status.tone, onClick = onClick) {
        Text(
            text = title,
            color = status.tone.content,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        if (body != null) {
            Text(
                text = body,
                modifier = Modifier.padding(top = 4.dp),
                color = status.tone.content,
                fontSize = 14.sp,
            )
        }
        // Extra content goes below the body, or directly below the title when there is no body.
        content?.invoke()
    }
}

/**
 * The seven days ending [today], oldest first, each with the [AxessDayMark] given by [markFor].
 */
fun axessLastSevenDays(today: LocalDate, markFor: (LocalDate) -> AxessDayMark): List<AxessWeekDay> =
    (6 downTo 0).map { today.minusDays(it.toLong()) }.map { AxessWeekDay(it, markFor(it)) }

/**
 * A row of day circles, one per entry of [days], with the narrow weekday name above each circle.
 * Each day is read out as a single label (weekday, day of month and mark); tapping a day calls
 * [onDayClick] when it is given.
 */
@Composable
fun AxessWeekStrip(
    days: List<AxessWeekDay>,
    modifier: Modifier = Modifier,
    locale: Locale = Locale.getDefault(),
    onDayClick: ((LocalDate) -> Unit)? = null,
) {
    // Every mark needs an entry here, because getValue throws for a missing key. A new mark also
    // needs a branch in the when below.
    val labels = mapOf(
        AxessDayMark.NONE to stringResource(R.string.axess_kit_day_none),
        AxessDayMark.TAKEN to stringResource(R.string.axess_kit_day_taken),
        AxessDayMark.MISSED to stringResource(R.string.axess_kit_day_missed),
        AxessDayMark.BREAK to stringResource(R.string.axess_kit_day_break),
    )
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        days.forEach { day ->
            val (fill, ink, innerMark) = when (day.mark) {
                // Each mark has its own glyph as well as its own colour, so marks can be told
                // apart without relying on colour.
                AxessDayMark.TAKEN -> Triple(axessGrape, Color.White, "✓")
                AxessDayMark.MISSED -> Triple(axessPaper, axessInk, "!")
                AxessDayMark.BREAK -> Triple(axessSoft, axessInk, "–")
                // An unmarked day shows an empty circle with no glyph.
                AxessDayMark.NONE -> Triple(Color.White, axessInk, "")
            }
            // The full weekday name is for the spoken label, while the narrow name is shown on
            // screen.
            val dayName = day.date.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
            // Clickable comes before clearAndSetSemantics so the tap lands on the whole column,
            // weekday name included.
            Column(
                modifier = Modifier
                    .then(if (onDayClick != null) Modifier.clickable { onDayClick(day.date) } else Modifier)
                    .clearAndSetSemantics {
                        // e.g. "Monday 15: taken"; the colours and glyph alone say nothing to a screen reader.
                        contentDescription = "$dayName ${day.date.dayOfMonth}: ${labels.getValue(day.mark)}"
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The narrow name keeps all columns readable side by side.
                Text(
                    text = day.date.dayOfWeek.getDisplayName(TextStyle.NARROW, locale),
                    color = axessInk,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(fill)
                        .border(axessBorderWidth, axessInk, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = innerMark,
                        color = ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * The dates of the current run of taken days, oldest first, at most seven. The run is counted
 * back from [today], or from yesterday when today has no mark yet. A [AxessDayMark.BREAK] day
 * neither ends the run nor adds a date; a missed or unlogged day ends it. Looks back no further
 * than 60 days.
 */
fun axessPillRun(today: LocalDate, markFor: (LocalDate) -> AxessDayMark): List<LocalDate> {
    val run = mutableListOf<LocalDate>()
    // An unlogged today starts the count from yesterday, so a day not yet logged does not reset
    // the run. A today marked missed still ends it at once.
    var day = if (markFor(today) == AxessDayMark.NONE) today.minusDays(1) else today
    // The 60-day floor stops the loop when every day is a break, which would never add a date.
    // Counting from today it checks at most today through 59 days back.
    while (run.size < 7 && day.isAfter(today.minusDays(60))) {
        when (markFor(day)) {
            AxessDayMark.TAKEN -> run += day
            AxessDayMark.BREAK -> Unit // skipped: keeps the run going, adds no date
            // A past day with no mark counts as unlogged and ends the run, just like a missed day.
            AxessDayMark.MISSED, AxessDayMark.NONE -> break
        }
        day = day.minusDays(1)
    }
    // Dates were collected newest first, so they are reversed to come out oldest first.
    return run.reversed()
}

/**
 * Seven circles showing a run of taken days (see [axessPillRun]): one checked circle per date in
 * [run], the remaining ones numbered, and a count line below. Checked circles call [onDayClick]
 * when it is given.
 */
@Composable
fun AxessPillRunStrip(
    run: List<LocalDate>,
    modifier: Modifier = Modifier,
    onDayClick: ((LocalDate) -> Unit)? = null,
) {
    val a11yLabel = stringResource(R.string.pill_run, run.size)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clearing the row's semantics gives a screen reader one count label instead of seven
        // unlabelled circles.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics { contentDescription = a11yLabel },
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            for (slot in 0 until 7) {
                // Slots past the end of run stay empty and numbered. Dates beyond the seventh are
                // not drawn, but the label still counts them.
                val date = run.getOrNull(slot)
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(if (date != null) axessGrape else Color.White)
                        .border(axessBorderWidth, axessInk, CircleShape)
                        .then(if (date != null && onDayClick != null) Modifier.clickable { onDayClick(date) } else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (date != null) "✓" else (slot + 1).toString(),
                        color = if (date != null) Color.White else axessMutedInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Already read out by the row above.
        Text(
            text = a11yLabel,
            modifier = Modifier.clearAndSetSemantics { },
            color = axessInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A bar of [total] rounded segments, the first [filled] of them coloured.
 */
@Composable
fun AxessStreakBar(
    filled: Int,
    modifier: Modifier = Modifier,
    total: Int = 7,
) {
    // The count read out is clamped to 0..total, so filled = 9 with total = 7 reads "7 of 7". A
    // negative total makes coerceIn throw.
    val label = stringResource(R.string.axess_kit_streak, filled.coerceIn(0, total), total)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only indexes below filled are coloured, so a filled above total colours every segment
        // and a negative one colours none.
        repeat(total) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(12.dp)
                    .clip(CircleShape)
                    .background(if (index < filled) axessGrape else axessPaper)
                    .border(axessBorderWidth, axessInk, CircleShape),
            )
        }
    }
}

/** The private-data note in small text. */
@Composable
fun AxessPrivateNote(
    modifier: Modifier = Modifier,
    color: Color = axessInk,
) {
    Text(
        text = stringResource(R.string.axess_private_note),
        modifier = modifier,
        color = color,
        fontSize = 13.sp,
    )
}

/**
 * A tappable white row: optional [leading] content, the [title] with an optional second [line],
 * and a [trailing] glyph that is hidden from accessibility.
 */
@Composable
fun AxessListRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    line: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: String = "→",
) {
    val shape = RoundedCornerShape(20.dp)
    // The same source is passed to clickable below, so the press state that drives the shadow
    // follows real touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The shadow comes before clip, so the clip does not cut it off. Padding comes last, so it
    // sits inside the border and the tap area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .axessPressShadow(shape, pressed, 3.dp)
            .clip(shape)
            .background(Color.White)
            .border(axessBorderWidth, axessInk, shape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = axessInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            if (line != null) {
                Text(
                    text = line,
                    modifier = Modifier.padding(top = 2.dp),
                    color = axessMutedInk,
                    fontSize = 13.sp,
                )
            }
        }
        // The glyph is hidden from accessibility so only the title and line are read out.
        Text(
            text = trailing,
            modifier = Modifier.clearAndSetSemantics { },
            color = axessInk,
            fontSize = 18.sp,
        )
    }
}

/** A vertical list of [items], each preceded by a small dot. */
@Composable
fun AxessBullets(
    items: List<String>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach { item ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The top padding moves the dot down from the row's top edge to sit beside the
                // first text line. The Row aligns children to the top.
                Box(
                    modifier = Modifier
                        .padding(top = 9.dp)
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(axessGrape),
                )
                Text(
                    text = item,
                    color = axessInk,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

@Composable
private fun AxessBlocksPreview() {
    AxessTheme { }
}
