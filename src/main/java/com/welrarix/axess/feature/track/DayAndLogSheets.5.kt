package com.welrarix.axess.feature.track

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.ui.theme.axessUrgent
import java.time.LocalDate

/**
 * Reads the state at call time, so each click handler copies the latest edited day rather than the
 * value from composition.
 */
private fun currentDay(state: MutableState<AxessDay>): AxessDay {
    return state.value
}

/** Top y of the targeted section in the scroll column; negative until it has been laid out. */
private fun sectionTop(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Only the block matching the requested section gets the position callback, so exactly one block
 * writes the scroll target. Because it writes only while the stored value is negative, the first
 * layout wins until the caller resets the state to a negative value.
 */
private fun LogSheetAt(section: LogSection, state: MutableIntState, section1: LogSection): Modifier =
    if (section == section1) {
        // Records the section's top y the first time it is laid out.
        Modifier.onGloballyPositioned { if (sectionTop(state) < 0) setSectionTop(state, it.positionInParent().y.toInt()) }
    } else Modifier

private fun setSectionTop(state: MutableIntState, i: Int) {
    state.intValue = i
}

@Composable
internal fun ColumnScope.LogSheetContent(
    scrollState: ScrollState,
    model: AxessTrackingViewModel,
    date: LocalDate,
    tracking: AxessTracking,
    content: AxessContent,
    section: LogSection,
    onClose: () -> Unit,
    nav: AxessNav,
    dayState: MutableState<AxessDay>,
    saveFailed: MutableState<Boolean>,
    // Scroll target position, captured when the matched section is laid out.
    sectionState: MutableIntState,
) {
    // Saves the edited day, closes the sheet, then runs [block].
    fun saveThen(block: () -> Unit) {
        model.saveDay(date, currentDay(dayState))
        onClose()
        block()
    }
    Column(
        // weight(1f, fill=false): takes what it needs then scrolls instead of pushing Save off screen.
        Modifier.weight(1f, fill = false).verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Block(stringResource(R.string.log_bleeding), LogSheetAt(section, sectionState, LogSection.BLEEDING)) {
            BleedingPicker(dayState, tracking)
        }
        Block(stringResource(R.string.log_pain), LogSheetAt(section, sectionState, LogSection.PAIN)) {
            PainPicker(dayState)
            TextButton(onClick = { nav.toPain(); onClose() }) { Text(stringResource(R.string.log_pain_map)) }
        }
        Block(stringResource(R.string.log_feelings), LogSheetAt(section, sectionState, LogSection.FEELINGS)) {
            FeelingsPicker(dayState)
        }
        if (tracking.onPill) {
            Block(stringResource(R.string.log_pill), LogSheetAt(section, sectionState, LogSection.PILL)) {
                BodyText(stringResource(R.string.log_pill_taken_q))
                TextButton(onClick = { dayState.value = currentDay(dayState).copy(livePill = true) }) { Text(stringResource(R.string.once_a_day)) }
                Wrap {
                    // Each skip reason marks the pill as not taken and records why in one copy.
                    com.welrarix.axess.core.data.PillSkipReason.entries.forEach { r ->
                        TextButton(onClick = { dayState.value = currentDay(dayState).copy(livePill = false, skippedReason = r) }) {
                            // This `when` is an expression over every entry, so adding a
                            // PillSkipReason fails to compile until it gets a label here.
                            Text(when (r) {
                                com.welrarix.axess.core.data.PillSkipReason.FORGOT -> stringResource(R.string.pill_forgot)
                                com.welrarix.axess.core.data.PillSkipReason.RESTARTING -> stringResource(R.string.pill_restarting)
                                com.welrarix.axess.core.data.PillSkipReason.BREAK -> stringResource(R.string.pill_break)
                                com.welrarix.axess.core.data.PillSkipReason.OTHER -> stringResource(R.string.pill_other)
                            })
                        }
                    }
                }
                // Saves and closes before navigating, in the same order as saveThen.
                TextButton(onClick = { model.saveDay(date, currentDay(dayState)); onClose(); nav.toReminders() }) { Text(stringResource(R.string.pill_reminders)) }
                BodyText(stringResource(R.string.reminders_note))
            }
        }
        // The block also appears when this day already has prep recorded, so a stored value stays
        // visible and can be cleared even if prep tracking is off.
        if (tracking.usesPrep || currentDay(dayState).prep) {
            // Prep and threads blocks take no section modifier, so they can never be a scroll
            // target.
            Block(stringResource(R.string.log_prep)) {
                CheckRow(stringResource(R.string.log_prep), currentDay(dayState).prep) { dayState.value = currentDay(dayState).copy(prep = it) }
            }
        }
        if (tracking.hasCoil) {
            Block(stringResource(R.string.log_threads)) {
                CheckRow(stringResource(R.string.log_threads_present), currentDay(dayState).threadsPresent) { dayState.value = currentDay(dayState).copy(threadsPresent = it) }
            }
        }
        Block(stringResource(R.string.log_sex), LogSheetAt(section, sectionState, LogSection.SEX), false) {
            SexPicker(dayState, content)
        }
    }
    if (saveFailed.value) {
        BodyText(stringResource(R.string.log_save_failed), Modifier.padding(top = 8.dp), axessUrgent, 13)
    }
    // An empty follow-up block means Save only stores the day and closes the sheet.
    AxessPrimaryCta(
        stringResource(R.string.track_save),
        { saveThen { } },
        Modifier.padding(top = 12.dp),
        false,
    )
}
