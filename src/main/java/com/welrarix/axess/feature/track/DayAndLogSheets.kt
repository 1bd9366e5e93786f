/*
 * Renders two bottom sheets for one calendar date: a read-only day sheet and an editable log
 * sheet. DaySheet reads the latest tracking snapshot, builds only the rows the day holds, and
 * shows them in a bordered card, a future-date note or an empty state, handing the date back
 * through onEdit for editing. LogSheet copies the stored day into a local draft MutableState, and
 * every picker replaces that draft with a modified copy. Nothing is stored until Save calls
 * saveDay, or a leading-on link saves before it navigates. When the sheet is opened at a section,
 * that block's top offset is recorded on first layout and the sheet scrolls there.
 */
package com.welrarix.axess.feature.track

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessContentRepository
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessProtection
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.Protection
import com.welrarix.axess.core.data.ProtectionReason
import com.welrarix.axess.core.data.ProtectionStatus
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.ThreadMark
import com.welrarix.axess.core.data.cycleInfo
import com.welrarix.axess.core.data.isBleedGuess
import com.welrarix.axess.designsystem.AxessBottomSheet
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessRose
import com.welrarix.axess.ui.theme.axessUrgent
import java.time.LocalDate
import kotlin.NoWhenBranchMatchedException

/**
 * Persisted symptom keys that toggleSymptom and both sheets compare by equality; because they are
 * stored values, changing this text would stop them matching days saved earlier.
 */
const val SYMPTOM_FINE = "I'm fine"
const val SYMPTOM_MOOD = "Mood changes"

// (persisted value, @StringRes res) — value is the stable key, res the display string.
val SYMPTOMS: List<Pair<String, Int>> = listOf(
    SYMPTOM_FINE to R.string.symptom_fine,
    "Cramps" to R.string.symptom_cramps,
    "Headache" to R.string.symptom_headache,
    SYMPTOM_MOOD to R.string.symptom_mood,
    "Bloating" to R.string.symptom_bloating,
    "Feeling sick" to R.string.symptom_sick,
    "Tired" to R.string.symptom_tired,
    "Sore breasts" to R.string.symptom_breasts,
    "Spots" to R.string.symptom_spots,
    "Can't sleep" to R.string.symptom_sleep,
    "Discharge" to R.string.symptom_discharge,
    "Food cravings" to R.string.symptom_cravings,
)
/**
 * The mood a day stores is an index into this list, as toggleMood shows, so the order of the faces
 * defines what each saved mood value means; an index with no face is simply not shown on the day
 * sheet.
 */
val MOODS = listOf("😄", "🙂", "😐", "🙁", "😠")

// One ARGB colour per pain score 0..10, from pale pink to deep purple.
private val PAIN_COLOURS = listOf(
    0xFFFBE6F6L, 0xFFFBE6F6L, 0xFFF6D6F0L, 0xFFF1C7EBL,
    0xFFF4AFD0L, 0xFFEE9FCAL, 0xFFE890C4L, 0xFFD57CBAL,
    0xFFC46AB0L, 0xFF9F79B3L, 0xFF6B3484L,
)

/**
 * Maps a 0..10 score to its band string by range; for example 5 falls in 4..6, and any value
 * outside 0..8, including a negative one, reaches the else branch and gets the urgent band.
 */
fun painBand(score: Int): Int = when (score) {
    in 0..1 -> R.string.pain_band_none
    in 2..3 -> R.string.pain_band_sore
    in 4..6 -> R.string.pain_band_concentrate
    in 7..8 -> R.string.pain_band_rest
    else -> R.string.pain_band_urgent
}

/**
 * I'm fine | [Mood changes] | the rest. Picking "I'm fine" clears every other selection (and the
 * mood); picking anything else drops "I'm fine"; the mood is moot once "Mood changes" is deselected.
 */
fun toggleSymptom(day: AxessDay, symptom: String): AxessDay {
    val prev = day.symptoms
    return if (symptom == SYMPTOM_FINE) {
        day.copy(
            symptoms = if (prev.contains(SYMPTOM_FINE)) emptyList() else listOf(SYMPTOM_FINE),
            mood = null,
        )
    } else {
        val next = if (prev.contains(symptom)) prev - symptom
        else prev.filterNot { it == SYMPTOM_FINE } + symptom
        day.copy(symptoms = next, mood = if (SYMPTOM_MOOD in next) day.mood else null)
    }
}

/** The display label for a persisted symptom value (the value itself for an unknown stored value). */
@Composable
private fun symptomLabel(s: String): String = SYMPTOMS.firstOrNull { it.first == s }?.second?.let { stringResource(it) } ?: s

/** The day sheet: what was logged on [date], row by row, any sex logged, and a way in to the day editor. */
@Composable
fun DaySheet(date: LocalDate, onDismiss: () -> Unit, onEdit: (LocalDate) -> Unit) {
    // The tracking model and navigator come from composition locals, so this sheet must be
    // composed beneath whatever provides them.
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // While the tracking snapshot is still null the sheet returns early and draws nothing, not
    // even the bottom sheet frame.
    val t = model.tracking.collectAsStateWithLifecycle().value ?: return
    val day = t.day(date)
    val today = LocalDate.now()
    val after = date.isAfter(today)
    // Diary entries belong to this date when their epoch day equals the date's, so several entries
    // on one day all appear.
    val sex = t.diary.filter { it.epochDay == date.toEpochDay() }
    // Decides whether a future date is a predicted bleed, using cycle info computed from all
    // logged days as of today; this only changes the text shown for future dates.
    val guessed = isBleedGuess(cycleInfo(t.days, today), t.predictsBleeds, date, today)
    AxessBottomSheet(onDismiss, Modifier.statusBarsPadding(), title = dayTitle(date)) {
        // The diary callback closes this sheet and opens the first matching entry; the edit
        // callback is passed through untouched.
        daySheetContent(after, guessed, t, day, date, sex, today, ctx, nav, { openDiaryEntry(sex, onDismiss, nav) }, onEdit)
    }
}

/**
 * Builds the day sheet body: a list of (label resource, content) rows for each value the day
 * holds, then picks one of three layouts: future note, empty state with an add button, or the row
 * card with edit button and diary link.
 */
@Composable
private fun ColumnScope.daySheetContent(
    isFuture: Boolean,
    isGuess: Boolean,
    tracking: AxessTracking,
    day: AxessDay,
    date: LocalDate,
    contraceptives: List<SexDiaryEntry>,
    today: LocalDate?,
    context: Context,
    nav: AxessNav,
    onOpenDiary: () -> Unit,
    onEditDay: (LocalDate) -> Unit,
) {
    // The body scrolls on its own so a day with many rows stays reachable inside the sheet.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The day sheet lays out only the rows the day holds — the labels sit in one
        // column, the content in the next.
        val rows = buildList<Pair<Int, @Composable () -> Unit>> {
            // Each optional field adds a row only when set, and the order of these add calls is
            // the order of the rows on screen.
            day.bleeding?.let { bleeding -> add(R.string.day_row_bleeding to @Composable { BleedingSummary(bleeding) }) }
            day.pain?.let { pain -> add(R.string.day_row_pain to @Composable { PainValueLine(pain) }) }
            // A mood index outside MOODS adds no row, because getOrNull returns null.
            day.mood?.let { mood ->
                MOODS.getOrNull(mood)?.let { em ->
                    add(R.string.day_row_mood to @Composable { SymptomGlyph(em) })
                }
            }
            // Mood changes is left out of the felt list, which matches SYMPTOM_MOOD; the chosen
            // face is shown in its own mood row instead.
            val shown = day.symptoms.filter { it != "Mood changes" }
            if (shown.isNotEmpty()) add(R.string.day_row_felt to @Composable { SymptomsLine(shown) })
            // A recorded pill mark is hidden when the user is no longer on the pill, and this null
            // check also means PillLine always receives a non-null pill.
            if (day.pill != null && tracking.onPill) add(R.string.day_row_pill to @Composable { PillLine(day) })
            if (day.prep) add(R.string.day_row_prep to @Composable { BodyText(stringResource(R.string.pill_taken)) })
            day.threads?.let { t -> add(R.string.day_row_threads to @Composable { ThreadLine(t) }) }
            // Protection is shown only for days that are not in the future, with a known
            // status, and only to a user who tracks pregnancy.
            val protection = if (isFuture) {
                null
            } else {
                // DaySheet always passes LocalDate.now(), so today is non-null here; future dates
                // skip the lookup entirely.
                AxessProtection.on(tracking, date, today!!)
            }
            if (protection != null && protection.status != ProtectionStatus.UNKNOWN && tracking.tracksPregnancy) {
                add(R.string.day_row_protection to @Composable { ProtectionLine(protection) })
            }
            // The sex row appears whenever diary entries are logged, even if day.sex is false.
            if (day.sex || contraceptives.isNotEmpty()) add(R.string.day_row_sex to @Composable {
                daySheetSexSummary(day, contraceptives, context)
            })
        }
        // A future date shows only the note, even if rows were built, and offers no edit button.
        if (isFuture) {
            Column(Modifier.padding(vertical = 16.dp)) {
                BodyText(stringResource(R.string.day_future), size = 16)
                if (isGuess) BodyText(stringResource(R.string.day_future_guess), Modifier.padding(top = 8.dp))
            }
        } else if (rows.isEmpty()) {
            // Empty state for a past or present date with nothing logged: a bold message and a
            // button that opens the editor for this date.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.day_nothing),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = axessInk,
                )
                AxessPrimaryCta(
                    text = stringResource(R.string.day_add_something),
                    onClick = { onEditDay(date) },
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .border(axessBorderWidth, axessInk, RoundedCornerShape(20.dp)),
            ) {
                // Dividers go only between rows, so i > 0 skips one above the first; label and
                // content are destructured from each pair.
                rows.forEachIndexed { i, (labelRes, content) ->
                    if (i > 0) HorizontalDivider(color = axessInk.copy(alpha = 0.1f), thickness = 2.dp)
                    Row(
                        Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The fixed 92 dp label column keeps every row's content starting at the
                        // same x.
                        Text(
                            stringResource(labelRes),
                            Modifier.width(92.dp).padding(top = 2.dp),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = axessInk,
                        )
                        // The content box takes the rest of the row width through weight, so long
                        // symptom lists wrap instead of pushing the label.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
                    }
                }
            }
            AxessPrimaryCta(
                text = stringResource(R.string.day_edit),
                onClick = { onEditDay(date) },
                modifier = Modifier.padding(top = 16.dp),
            )
            // A plain link beneath the CTA opens the diary entry when diary entries are logged.
            if (contraceptives.isNotEmpty()) {
                // openDiaryEntry takes the first entry, and this link exists only when the list is
                // non-empty, so an entry is always there.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    LinkText(
                        stringResource(R.string.day_open_diary),
                        onClick = onOpenDiary,
                    )
                }
            }
        }

    }
}

// Bleeding summary of the day sheet: icon, label and drop scale, with a hint below.
@Composable
private fun BleedingSummary(level: FlowLevel) {
    // Icon, label and drop scale sit on one line, with the hint text under them.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            BleedIcon(level, 48)
            Text(stringResource(level.bleedingLabel()), color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            DropScale(level, 13)
        }
        Text(stringResource(level.bleedingHint()), color = axessMutedInk, fontSize = 12.sp)
    }
}

@Composable
private fun PainValueLine(score: Int) {
    // Formats the score with its band label, for example 5 with the band text from painBand(5).
    BodyText(stringResource(R.string.day_pain_value, score, stringResource(painBand(score))))
}

// Large single-glyph text shown for a symptom.
@Composable
private fun SymptomGlyph(s: String) {
    // Shows the mood face as large text.
    Text(s, fontSize = 26.sp)
}

@Composable
private fun SymptomsLine(items: List<String>) {
    // Unknown stored symptom values fall back to their raw text through symptomLabel, then all
    // labels are joined with commas.
    val labels = items.map { symptomLabel(it) }
    BodyText(labels.joinToString(", "))
}

@Composable
private fun PillLine(day: AxessDay) {
    // Maps the pill mark to its string; the null branch throws, and daySheetContent only adds this
    // row when day.pill is non-null.
    BodyText(when (day.pill) {
        PillMark.TAKEN -> stringResource(R.string.pill_taken)
        PillMark.MISSED -> stringResource(R.string.pill_forgot)
        PillMark.BREAK -> stringResource(R.string.pill_break)
        null -> throw NoWhenBranchMatchedException()
    })
}

@Composable private fun ThreadLine(mark: ThreadMark) {
    // Any mark other than OK shows the felt-different text.
    BodyText(stringResource(if (mark == ThreadMark.OK) R.string.threads_checked_fine else R.string.threads_felt_different))
}

@Composable private fun ProtectionLine(protection: Protection) {
    // The else branch covers every status other than PROTECTED and BUILDING; UNKNOWN never gets
    // here from the day sheet, because that row is filtered out first.
    val text = when (protection.status) {
        ProtectionStatus.PROTECTED -> stringResource(R.string.calendar_key_protected)
        ProtectionStatus.BUILDING -> stringResource(R.string.day_protection_building, protectionReason(protection.reason))
        else -> stringResource(R.string.day_protection_condoms, protectionReason(protection.reason))
    }
    BodyText(text)
}

/** The bleeding picture for [level]: white on a selected (grape) card when [inverted]. */
@Composable
internal fun BleedIcon(level: FlowLevel, sizeDp: Int, inverted: Boolean = false, modifier: Modifier = Modifier) {
    // Exhaustive over all six flow levels, so adding a level forces a new drawable mapping here.
    val res = when (level) {
        FlowLevel.NONE -> R.drawable.axess_icon_bleeding_none
        FlowLevel.SPOTTING -> R.drawable.axess_icon_bleeding_spotting
        FlowLevel.LIGHT -> R.drawable.axess_icon_bleeding_light
        FlowLevel.MEDIUM -> R.drawable.axess_icon_bleeding_medium
        FlowLevel.HEAVY -> R.drawable.axess_icon_bleeding_heavy
        FlowLevel.VERY_HEAVY -> R.drawable.axess_icon_bleeding_very_heavy
    }
    // The icon is decorative (no content description) since a text label always sits beside it;
    // the tint turns it white for the selected grape card.
    Image(
        painterResource(res),
        contentDescription = null,
        modifier = modifier.size(sizeDp.dp),
        colorFilter = if (inverted) ColorFilter.tint(Color.White) else null,
    )
}

/** One small drop per level above none, filled up to [level]. */
@Composable
private fun DropScale(level: FlowLevel, size: Int) {
    // FlowLevel has six entries, so the scale draws five drops; a level with ordinal 3 fills the
    // first three, and ordinal 0 leaves all five empty.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        for (step in 1 until FlowLevel.entries.size) {
            val filled = level.ordinal >= step
            Box(
                Modifier
                    .size(size.dp)
                    .clip(CircleShape)
                    .background(if (filled) axessRose else Color.Transparent)
                    .border(1.dp, axessInk, CircleShape),
            )
        }
    }
}

/** The label of a bleeding level. */
@StringRes
internal fun FlowLevel.bleedingLabel(): Int = when (this) {
    // Label resource for each level; bleedingHint below gives the matching hint for the same
    // level.
    FlowLevel.NONE -> R.string.bleeding_none
    FlowLevel.SPOTTING -> R.string.bleeding_spotting
    FlowLevel.LIGHT -> R.string.bleeding_light
    FlowLevel.MEDIUM -> R.string.bleeding_medium
    FlowLevel.HEAVY -> R.string.bleeding_heavy
    FlowLevel.VERY_HEAVY -> R.string.bleeding_very_heavy
}

/** What a bleeding level looks like, as a hint under its label. */
@StringRes
internal fun FlowLevel.bleedingHint(): Int = when (this) {
    FlowLevel.NONE -> R.string.bleeding_none_hint
    FlowLevel.SPOTTING -> R.string.bleeding_spotting_hint
    FlowLevel.LIGHT -> R.string.bleeding_light_hint
    FlowLevel.MEDIUM -> R.string.bleeding_medium_hint
    FlowLevel.HEAVY -> R.string.bleeding_heavy_hint
    FlowLevel.VERY_HEAVY -> R.string.bleeding_very_heavy_hint
}

@Composable
private fun daySheetSexSummary(day: AxessDay, sexDiary: List<SexDiaryEntry>, context: Context) {
    // Diary entries win over the day's own flags: each entry becomes a short text and entries are
    // joined with semicolons.
    val text = if (sexDiary.isNotEmpty()) {
        // The transform lambda is remembered per context, so the same function object is reused
        // across recompositions.
        sexDiary.joinToString("; ", transform = remember(context) { { entry: SexDiaryEntry -> sexEntryText(entry, context) } })
    } else {
        stringResource(
            when (day.condom) {
                // Without diary entries the condom answer picks the text, and null means sex was
                // logged without a condom answer.
                true -> R.string.day_sex_yes_condom
                false -> R.string.day_sex_yes_no_condom
                null -> R.string.day_sex_yes
            },
        )
    }
    BodyText(text)
}

/**
 * Produces the partner name, the time only when it is not blank, then the condom text, for example
 * name, at-time text, and condom text in that order.
 */
private fun sexEntryText(entry: SexDiaryEntry, context: Context): String = buildString {
    append(entry.partnerName)
    if (entry.timeOfDay.isNotBlank()) append(" ").append(context.getString(R.string.day_sex_at, entry.timeOfDay))
    append(", ").append(
        context.getString(if (entry.condomUsed) R.string.day_sex_condom else R.string.day_sex_no_condom),
    )
}

/**
 * Closes the sheet first, then pushes the route for the first diary entry of the day.
 */
private fun openDiaryEntry(sexDiary: List<SexDiaryEntry>, onDismiss: () -> Unit, nav: AxessNav) {
    onDismiss()
    nav.push(Routes.diaryEntry(sexDiary.first().id))
}

private fun onDayPicked(onPick: (LocalDate) -> Unit, day: LocalDate) {
    onPick(day)
}

/**
 * Maps a protection reason to its explanation string, with null falling back to the unknown reason
 * text.
 */
@Composable
fun protectionReason(reason: ProtectionReason?): String {
    return stringResource(
        when (reason) {
            ProtectionReason.STARTED_COMBINED -> R.string.reason_started_combined
            ProtectionReason.MISSED_COMBINED -> R.string.reason_missed_combined
            ProtectionReason.STARTED_MINI -> R.string.reason_started_mini
            ProtectionReason.MISSED_MINI -> R.string.reason_missed_mini
            ProtectionReason.INJECTION_LATE -> R.string.reason_injection_late
            ProtectionReason.STARTED_PATCH -> R.string.reason_started_patch
            ProtectionReason.STARTED_RING -> R.string.reason_started_ring
            null -> R.string.reason_unknown
        },
    )
}

/**
 * Quick logger for one day.
 */
@Suppress("CognitiveComplexMethod", "LongMethod")
@Composable
fun LogSheet(date: LocalDate, section: LogSection?, onDismiss: () -> Unit) {
    // Same composition locals as DaySheet; the content repository instance is remembered per
    // context.
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val context = LocalContext.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    // Nothing is drawn until the tracking snapshot is available.
    val current = tracking ?: return
    val content = remember(context) { AxessContentRepository.get(context) }
    // The draft day is copied once per date, so later changes to the tracking snapshot do not
    // overwrite edits in progress; a new date starts a fresh copy.
    val day = remember(date) { mutableStateOf(current.day(date)) }
    val scroll = rememberScrollState()
    // Holds the target section's top offset, with -1 meaning not laid out yet; LogSheetAt fills it
    // in.
    val target = remember { mutableIntStateOf(-1) }
    // Scrolls to the section the sheet was opened at once its position is known.
    LaunchedEffect(target.intValue) { if (target.intValue > 0) scroll.scrollTo(target.intValue) }
    // The toast text is resolved here during composition, because saveLogSheet runs outside
    // composition and cannot call stringResource.
    val saved = stringResource(R.string.track_saved)
    // The failure flag is also reset when the date changes.
    val saveFailed = remember(date) { mutableStateOf(false) }

    AxessBottomSheet(onDismiss = onDismiss, modifier = Modifier.statusBarsPadding(), title = dayTitle(date)) {
        LogSheetContent(scroll, model, date, current, content, section, onDismiss, nav, day, saveFailed, target, saved)
    }
}

private fun currentDay(state: MutableState<AxessDay>): AxessDay {
    return state.value
}

/** Top y of the targeted section in the scroll column; negative until it has been laid out. */
private fun sectionTop(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Only the block matching the requested section gets the position callback; the others get a plain
 * Modifier, and a null section matches none.
 */
private fun LogSheetAt(section: LogSection?, state: MutableIntState, blockSection: LogSection): Modifier =
    if (section == blockSection) {
        // Records the section's top y the first time it is laid out.
        Modifier.onGloballyPositioned { if (sectionTop(state) < 0) setSectionTop(state, it.positionInParent().y.toInt()) }
    } else Modifier

/**
 * Writing the offset changes the key of LogSheet's LaunchedEffect, which triggers the scroll.
 */
private fun setSectionTop(state: MutableIntState, top: Int) {
    state.intValue = top
}

@Composable
internal fun ColumnScope.LogSheetContent(
    scrollState: ScrollState,
    model: AxessTrackingViewModel,
    date: LocalDate,
    tracking: AxessTracking,
    content: AxessContent,
    section: LogSection?,
    onClose: () -> Unit,
    nav: AxessNav,
    dayState: MutableState<AxessDay>,
    saveFailed: MutableState<Boolean>,
    // Scroll target position, captured when the matched section is laid out.
    sectionState: MutableIntState,
    // The toast shown once the day is saved.
    savedMessage: String,
) {
    // The scroll column holds every block, and its y positions are what LogSheetAt records, since
    // each Block is a direct child.
    Column(
        // weight(1f, fill=false): takes what it needs then scrolls instead of pushing Save off screen.
        Modifier.weight(1f, fill = false).verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Bleeding, pain, feelings, pill and sex blocks can be scroll targets; prep and threads
        // have no section anchor.
        Block(stringResource(R.string.log_bleeding), LogSheetAt(section, sectionState, LogSection.BLEEDING)) {
            BleedingLevelContent(tracking, dayState)
        }
        Block(stringResource(R.string.log_pain), LogSheetAt(section, sectionState, LogSection.PAIN)) {
            PainScoreRow(dayState, nav, onClose)
        }
        Block(stringResource(R.string.log_feelings), LogSheetAt(section, sectionState, LogSection.FEELINGS)) {
            MoodSection(dayState)
        }
        // The pill block appears only for users on the pill, so opening at PILL otherwise leaves
        // the offset at -1 and no scroll happens.
        if (tracking.onPill) {
            Block(stringResource(R.string.log_pill), LogSheetAt(section, sectionState, LogSection.PILL)) {
                PillSection(tracking, model, date, dayState, onClose, nav)
            }
        }
        // The prep block also shows when the draft already has prep set, so a stored mark stays
        // visible and can be cleared.
        if (tracking.usesPrep || currentDay(dayState).prep) {
            Block(stringResource(R.string.log_prep)) {
                PrepChip(dayState)
            }
        }
        if (tracking.hasCoil) {
            Block(stringResource(R.string.log_threads)) {
                ThreadSection(dayState)
            }
        }
        // The sex block is the last one, so its divider is turned off.
        Block(stringResource(R.string.log_sex), LogSheetAt(section, sectionState, LogSection.SEX), false) {
            LogSheetQuestions(dayState, model, date, onClose, nav, content)
        }
    }
    // Shown under the scroll column after a failed save and cleared when Save is tapped again.
    if (saveFailed.value) {
        BodyText(stringResource(R.string.log_save_failed), Modifier.padding(top = 8.dp), axessUrgent, 13)
    }
    // Save stores the day, then closes the sheet with a toast, or shows the failure note above.
    AxessPrimaryCta(
        stringResource(R.string.track_save),
        { saveLogSheet(model, date, saveFailed, dayState, onClose, nav, savedMessage) },
        Modifier.padding(top = 12.dp),
        false,
    )
}

// Bleeding level picker of the log sheet; tapping the selected level clears it.
@Composable
private fun BleedingLevelContent(
    tracking: AxessTracking,
    state: MutableState<AxessDay>,
) {
    // Six fixed-width cards do not fit a phone width, so the row scrolls sideways.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FlowLevel.entries.forEach { level ->
            val selected = state.value.bleeding == level
            // The first clip and ink background, followed by 3 dp of bottom padding before the
            // second clip, leave an ink strip along the card's bottom edge under the white or
            // grape face.
            Column(
                modifier = Modifier
                    .width(118.dp)
                    .height(187.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(axessInk)
                    .padding(bottom = 3.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (selected) axessGrape else Color.White)
                    .border(axessBorderWidth, axessInk, RoundedCornerShape(18.dp))
                    .selectable(selected = selected, role = Role.Checkbox) {
                        // Tapping the selected card clears bleeding, and tapping another replaces
                        // it, so at most one level is set.
                        state.value = state.value.copy(bleeding = if (selected) null else level)
                    }
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BleedIcon(
                    level = level,
                    sizeDp = 64,
                    inverted = selected,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
                Text(
                    stringResource(level.bleedingLabel()),
                    color = if (selected) Color.White else axessInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    stringResource(level.bleedingHint()),
                    color = if (selected) Color.White.copy(alpha = 0.85f) else axessMutedInk,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // The very heavy note appears as soon as that level is picked in the draft, before saving.
    if (state.value.bleeding == FlowLevel.VERY_HEAVY) {
        BodyText(
            stringResource(R.string.log_very_heavy),
            Modifier.padding(top = 8.dp),
            size = 14,
            bold = true,
        )
    }
    // The closing note depends on whether the user is on hormones.
    BodyText(
        stringResource(if (tracking.onHormones) R.string.log_bleeding_hormonal else R.string.log_bleeding_period),
        Modifier.padding(top = 8.dp),
        size = 13,
    )
}

@Composable
private fun PainScoreRow(draft: MutableState<AxessDay>, nav: AxessNav, onDismiss: () -> Unit) {
    // Eleven equal-width score cells, 0 to 10.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        // Each score indexes PAIN_COLOURS, which has exactly 11 entries, so the range must stay
        // 0..10.
        for (score in 0..10) {
            val selected = draft.value.pain == score
            // The accessibility label is resolved per cell during composition and set as the
            // cell's content description below.
            val a11y = stringResource(R.string.log_pain_a11y, score)
            // The selected score gets a thicker ink border.
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(0.8f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(PAIN_COLOURS[score]))
                    .border(
                        width = if (selected) 3.dp else axessBorderWidth,
                        color = axessInk,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .selectable(selected = selected, onClick = {
                        // Tapping the active score de-selects it.
                        draft.value = draft.value.copy(pain = if (selected) null else score)
                    }, role = Role.RadioButton)
                    .semantics {
                        this.contentDescription = a11y
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Scores 8 and above sit on the darkest colours, so their number is drawn in
                // white.
                Text(
                    score.toString(),
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    color = if (score >= 8) Color.White else axessInk,
                )
            }
        }
    }
    // The band label shows once a score is set; the let returns Unit, so the elvis end labels only
    // appear while pain is null.
    draft.value.pain?.let { score ->
        Text(
            stringResource(painBand(score)),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = if (score >= 9) axessGrape else axessInk,
            modifier = Modifier.padding(top = 8.dp),
        )
        // For scores 9 and 10 the link closes the sheet without saving the draft and opens the
        // resources screen.
        if (score >= 9) {
            LinkText(stringResource(R.string.log_urgent_help), onClick = {
                onDismiss()
                nav.openResources()
            })
        }
    } ?: Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
        // End labels for the scale, shown until a score is picked.
        Text(stringResource(R.string.log_pain_none), fontWeight = FontWeight.SemiBold, color = axessInk, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(stringResource(R.string.log_pain_worst), fontWeight = FontWeight.SemiBold, color = axessInk, fontSize = 12.sp)
    }
}

// Tapping the mood that is already chosen clears it.
private fun toggleMood(selected: Boolean, index: Int, state: MutableState<AxessDay>) {
    // Selecting another face replaces the index, so at most one mood is stored.
    state.value = state.value.copy(mood = if (selected) null else index)
}

private fun SemanticsPropertyReceiver.describe(label: String) {
    contentDescription = label
}

private fun openUrgent(onClose: () -> Unit, nav: AxessNav) {
    onClose()
    nav.act("urgent")
}

@Composable
private fun MoodSection(state: MutableState<AxessDay>) {
    // Symptom chips come first; picking or dropping Mood changes through toggleSymptom is what
    // shows or hides the faces and clears the mood.
    SymptomChips(state)
    // Only offer the face check-in when mood is part of the selected symptoms.
    if ("Mood changes" in state.value.symptoms) {
        Column(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(axessLilacTone)
                .padding(12.dp),
        ) {
            Text(
                text = stringResource(R.string.log_mood_question),
                color = axessInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Faces are spread evenly with SpaceBetween, and the index is what gets stored.
                MOODS.forEachIndexed { index, face ->
                    val isSelected = state.value.mood == index
                    // Formatted with the 1-based position and the total, for example 2 and 5 for
                    // the second face.
                    val a11yLabel = stringResource(
                        R.string.log_mood_a11y, index + 1, MOODS.size,
                    )
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(if (isSelected) axessPaper else Color.Transparent)
                            .border(
                                width = if (isSelected) axessBorderWidth else 0.dp,
                                color = if (isSelected) axessInk else Color.Transparent,
                                shape = CircleShape,
                            )
                            .selectable(
                                selected = isSelected,
                                onClick = { toggleMood(isSelected, index, state) },
                                role = Role.RadioButton,
                            )
                            .semantics { contentDescription = a11yLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = face, fontSize = 28.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun SymptomChips(state: MutableState<AxessDay>) {
    // Each chip shows the localized label but toggles the persisted key.
    ChipRow {
        SYMPTOMS.forEach { (key, label) ->
            val text = stringResource(label)
            // The click reads the current draft rather than a value captured at composition, so
            // rapid taps build on the latest state.
            AxessKitChip(text, selected = key in currentDay(state).symptoms, onClick = { setDay(state, toggleSymptom(currentDay(state), key)) })
        }
    }
}

@Composable
private fun PillSection(tracking: AxessTracking, model: AxessTrackingViewModel, date: LocalDate, state: MutableState<AxessDay>, onDone: () -> Unit, nav: AxessNav) {
    // Taken and missed are always offered; the break option is added only when the tracked methods
    // include the combined pill, through listOfNotNull.
    ChipRow {
        listOfNotNull(
            PillMark.TAKEN to R.string.pill_taken,
            PillMark.MISSED to R.string.pill_forgot,
            if (tracking.has(AxessMethod.COMBINED_PILL)) PillMark.BREAK to R.string.pill_break else null,
        ).forEach { (value, label) ->
            val text = stringResource(label)
            // Radio-like behaviour: picking the current mark clears it, and picking another
            // replaces it.
            AxessKitChip(text, selected = currentDay(state).pill == value, onClick = { setDay(state, currentDay(state).copy(pill = if (currentDay(state).pill == value) null else value)) }, role = Role.RadioButton)
        }
    }
    // For a missed pill, the link saves the draft, closes the sheet and opens the screen of the
    // first tracked method that is a pill.
    if (currentDay(state).pill == PillMark.MISSED) {
        val seeGuidance = stringResource(R.string.log_see_what_to_do)
        LinkText(seeGuidance, onClick = {
            val pill = tracking.methods.first { it.isPill }
            logSheetSaveThen(model, date, onDone, state) { nav.push(Routes.method(pill.id)) }
        })
    }
}

@Composable
private fun PrepChip(state: MutableState<AxessDay>) {
    // A single chip that flips the prep flag on each tap.
    AxessKitChip(stringResource(R.string.pill_taken), selected = currentDay(state).prep, onClick = { setDay(state, currentDay(state).copy(prep = !currentDay(state).prep)) })
}

@Composable
private fun ThreadSection(state: MutableState<AxessDay>) {
    ChipRow {
        // The two thread chips share one field, so checking one replaces the other and tapping the
        // active one clears it.
        AxessKitChip(stringResource(R.string.threads_checked_fine), selected = currentDay(state).threads == ThreadMark.OK, onClick = { setDay(state, currentDay(state).copy(threads = if (currentDay(state).threads == ThreadMark.OK) null else ThreadMark.OK)) }, role = Role.RadioButton)
        AxessKitChip(stringResource(R.string.threads_feels_different), selected = currentDay(state).threads == ThreadMark.DIFFERENT, onClick = { setDay(state, currentDay(state).copy(threads = if (currentDay(state).threads == ThreadMark.DIFFERENT) null else ThreadMark.DIFFERENT)) }, role = Role.RadioButton)
    }
    // The felt-different note appears once that mark is set in the draft.
    if (currentDay(state).threads == ThreadMark.DIFFERENT) {
        BodyText(stringResource(R.string.log_threads_different), modifier = Modifier.padding(top = 8.dp), size = 14)
    }
}

@Composable
private fun LogSheetQuestions(
    day: MutableState<AxessDay>,
    model: AxessTrackingViewModel,
    date: LocalDate,
    onDone: () -> Unit,
    nav: AxessNav,
    content: AxessContent,
) {
    // Applies an update to the current draft and stores the result, so each chip handler below is
    // a single copy call.
    fun mark(update: AxessDay.() -> AxessDay) { day.value = day.value.update() }

    // Toggling sex clears any earlier condom answer.
    AxessKitChip(stringResource(R.string.log_had_sex), selected = day.value.sex, onClick = {
        mark { copy(sex = !(this.sex == true), condom = null) }
    })
    // The condom question and follow-up links only exist while sex is set in the draft.
    if (day.value.sex == true) {
        Text(stringResource(R.string.diary_condom_question),
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Yes and no write condom directly; an unanswered question stays null.
        ChipRow {
            AxessKitChip(stringResource(R.string.track_yes),
                selected = day.value.condom == true, onClick = { mark { copy(condom = true) } },
                role = Role.RadioButton)
            AxessKitChip(stringResource(R.string.track_no),
                selected = day.value.condom == false, onClick = { mark { copy(condom = false) } },
                role = Role.RadioButton)
        }
        // Without a condom, point to emergency contraception and PEP.
        if (day.value.condom == false) {
            // Shown only for an explicit no; null, meaning not answered, shows nothing.
            Column(
                Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(axessLilacTone)
                    .padding(12.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The emergency text comes from the content repository loaded in LogSheet.
                BodyText(
                    stringResource(R.string.worried_pregnancy, content.emergency.text),
                    size = 14,
                )
                LinkText(stringResource(R.string.read_about_ec)) {
                    // Each link saves the draft and closes the sheet before it navigates, so edits
                    // are not lost when leaving.
                    logSheetSaveThen(model, date, onDone, day) { nav.openArticle(content.emergency.article) }
                }
                BodyText(stringResource(R.string.worried_hiv), size = 14)
                LinkText(stringResource(R.string.action_about_pep)) {
                    logSheetSaveThen(model, date, onDone, day) { nav.act("pep") }
                }
            }
        }
        // Save the day, then open a diary entry for this date.
        LinkText(stringResource(R.string.log_add_to_diary)) {
            logSheetSaveThen(model, date, onDone, day) {
                nav.push(Routes.diaryEntry(date = date))
            }
        }
    }
}

private fun daySheetTracking(tracking: State<AxessTracking>): AxessTracking = tracking.value

private fun logSheetTracking(tracking: State<AxessTracking>): AxessTracking = tracking.value

private fun setDay(state: MutableState<AxessDay>, day: AxessDay) {
    state.value = day
}

private fun setLogSheetIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Clears the failure note while the day is stored and sets it again if storing fails.
private fun saveLogSheet(
    model: AxessTrackingViewModel,
    date: LocalDate,
    saveFailed: MutableState<Boolean>,
    draft: MutableState<AxessDay>,
    onDismiss: () -> Unit,
    nav: AxessNav,
    savedMessage: String,
) {
    // Cleared before the call, so a retry after a failure starts without the old note.
    setLogSheetSaveFlag(saveFailed, false)
    // The draft is read at the moment Save is tapped; the sheet closes and the toast shows only
    // once the callback reports success.
    model.saveDay(date, logSheetDay(draft)) { success ->
        if (success) {
            onDismiss()
            nav.toast(savedMessage)
        } else {
            setLogSheetSaveFlag(saveFailed, true)
        }
    }
}

@Composable
private fun Block(
    title: String,
    modifier: Modifier = Modifier,
    divider: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The modifier passed in, which may carry the section position callback, sits on this column,
    // so the recorded offset is the block's top.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
    ) {
        // Marked as a heading in semantics so screen readers can jump between blocks.
        Text(
            title,
            color = axessInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier
                .padding(bottom = 10.dp)
                .semantics { heading() },
        )
        content()
    }
    // The divider is drawn outside the block's column, beneath it.
    if (divider) {
        HorizontalDivider(color = axessInk.copy(alpha = 0.10f))
    }
}

private fun setLogSheetSaveFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun logSheetDay(state: MutableState<AxessDay>): AxessDay = currentDay(state)

/** Saves the edited day, closes the sheet, then runs [block] (a link that leads on from the sheet). */
private fun logSheetSaveThen(model: AxessTrackingViewModel, date: LocalDate, onClose: () -> Unit, dayState: MutableState<AxessDay>, block: () -> Unit) {
    // The sheet is closed and block runs straight after saveDay is called, without passing a
    // result callback and without clearing or setting the failure flag.
    model.saveDay(date, currentDay(dayState))
    onClose()
    block()
}
