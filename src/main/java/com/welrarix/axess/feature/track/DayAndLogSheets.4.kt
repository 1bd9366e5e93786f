package com.welrarix.axess.feature.track

import android.content.Context
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContentRepository
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.ProtectionReason
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.designsystem.AxessBottomSheet
import com.welrarix.axess.navigation.Routes

import java.time.LocalDate

@Composable
private fun daySheetSexSummary(day: AxessDay, sexDiary: List<SexDiaryEntry>, context: Context) {
    // Diary entries take priority over the day's single condom flag.
    val text = if (sexDiary.isNotEmpty()) {
        sexDiary.joinToString("; ", transform = remember(context) { { entry: SexDiaryEntry -> sexEntryText(entry, context) } })
    } else {
        stringResource(
            when (day.condom) {
                true -> R.string.day_sex_yes_condom
                false -> R.string.day_sex_yes_no_condom
                // A null flag means condom use was not recorded, so the plain "yes" text is used.
                null -> R.string.day_sex_yes
            },
        )
    }
    BodyText(text)
}

private fun sexEntryText(entry: SexDiaryEntry, context: Context): String = buildString {
    append(entry.partnerName)
    // A blank time adds no text.
    if (entry.timeOfDay.isNotBlank()) append(" ").append(context.getString(R.string.day_sex_at, entry.timeOfDay))
    append(", ").append(
        context.getString(if (entry.condomUsed) R.string.day_sex_condom else R.string.day_sex_no_condom),
    )
}

private fun openDiaryEntry(sexDiary: List<SexDiaryEntry>, onDismiss: () -> Unit, nav: AxessNav) {
    onDismiss()
    // Needs a non-empty list, because first() throws on an empty one.
    nav.push(Routes.diaryEntry(sexDiary.first().id))
}

private fun onDayPicked(onPick: (LocalDate) -> Unit, day: LocalDate) {
    onPick(day)
}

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
            // A null reason falls back to the "unknown" text.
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
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val context = LocalContext.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    // Nothing is shown until tracking has loaded.
    val current = tracking ?: return
    val content = remember(context) { AxessContentRepository.get(context) }
    // Keyed on date: the editable copy is rebuilt only when the date changes, not when tracking
    // emits a new value for the same date.
    val day = remember(date) { mutableStateOf(current.day(date)) }
    val scroll = rememberScrollState()
    // -1 means no position recorded yet. The effect only scrolls for values above 0, so a section
    // at y = 0 leaves the sheet at the top.
    val target = remember { mutableIntStateOf(-1) }
    // Scrolls to the section the sheet was opened at once its position is known.
    LaunchedEffect(target.intValue) { if (target.intValue > 0) scroll.scrollTo(target.intValue) }
    val saved = stringResource(R.string.track_saved)
    // Reset to false whenever the date changes.
    val justSaved = remember(date) { mutableStateOf(false) }

    AxessBottomSheet(onDismiss = onDismiss, modifier = Modifier.statusBarsPadding(), title = dayTitle(date)) {
        logSheetContent(scroll, justSaved, model, date, day, onDismiss, nav, saved, current, section, target, content)
    }
}

// Records where the requested section lies so the sheet can scroll to it.
private fun logSheetAt(section: LogSection?, target: MutableIntState, other: LogSection): Modifier {
    if (other == section) {
        // The y offset within the parent becomes the scroll target. A section laid out at y = 640
        // gives scrollTo(640).
        return Modifier.onGloballyPositioned { target.intValue = it.positionInParent().y.toInt() }
    }
    return Modifier
}
