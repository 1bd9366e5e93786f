package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.ThreadMark
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.navigation.Routes
import java.time.LocalDate

/** Log what happened. */
@Composable
fun LogSheet(date: LocalDate, onDone: () -> Unit, model: AxessTrackingViewModel = hiltViewModel()) {
    val profile by model.profile.collectAsState()
    val existing by model.observeDay(date).collectAsState(initial = null)
    val tracking by model.tracking.collectAsState()
    val nav = LocalAxessNav.current
    val context = LocalContext.current
    val iud = profile.method == AxessMethod.IUD
    // Keyed on date, so switching dates starts a new draft. `existing` is null on first
    // composition, so the draft usually starts as a blank day for this date and is filled in later
    // by the effect below.
    val state = remember(date) { mutableStateOf(existing ?: AxessDay(date = date)) }
    // Runs again only when the date or tracking changes. A change to the profile alone does not
    // rerun it.
    LaunchedEffect(date, tracking) { model.ensureDay(date, profile) }
    // Any new emission of the stored day replaces the draft, but only when its date matches the
    // open date. Right after the date changes, `existing` can still hold the previous date's day
    // until the new flow emits, and this check keeps that day out of the new draft.
    LaunchedEffect(existing, date) {
        if (existing != null && DateUtil.parse(existing!!.date) == date) state.value = existing!!
    }

    // Polite live region, so screen readers announce changes without cutting off current speech.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = AxessSpacing.xl)
            .padding(bottom = AxessSpacing.xl)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(AxessSpacing.md),
    ) {
        Headline(stringResource(R.string.log_title, DateUtil.longDate(date)), modifier = Modifier.testTag("log.title"))

        // IUD profiles never see the bleeding question.
        if (!iud) {
            Eyebrow(stringResource(R.string.log_bleeding_question))
            ChipRow(Modifier.testTag("log.bleeding.group")) {
                AxessSpotting.order.forEach { level ->
                    val spotting = AxessSpotting[level]
                    AxessKitChip(
                        label = stringResource(spotting.label),
                        selected = state.value.spotting == level,
                        onClick = { setDay(state, state.value.copy(spotting = level)) },
                        leading = { AxessSpottingMark(level, muted = state.value.spotting != level, size = 26.dp) },
                        modifier = Modifier.setDescription(stringResource(spotting.announce)),
                        role = Role.RadioButton,
                    )
                }
            }
        }

        Eyebrow(stringResource(R.string.log_wellbeing_question))
        SymptomChips(state)
        IntensityStrip(state)

        if (profile.onHormonal) {
            Eyebrow(stringResource(R.string.log_pill_question))
            PillSection(tracking, model, date, state, onDone, nav)
        }

        SwipeTipBox("prep", R.string.tip_prep) {
            Eyebrow(stringResource(R.string.log_prep_question))
            PrepChip(state)
        }

        if (iud) {
            Eyebrow(stringResource(R.string.log_thread_question))
            ThreadSection(state)
        }

        OutlinedTextField(
            value = state.value.note,
            onValueChange = { setDay(state, state.value.copy(note = it)) },
            modifier = Modifier.fillMaxWidth().testTag("log.note"),
            singleLine = false,
            minLines = 2,
            shape = AxessShapes.card,
            colors = AxessTheme.axessFieldColors(),
            label = { Text(stringResource(R.string.cd_note_field), style = AxessTheme.type.label) },
        )

        PrimaryButton(
            stringResource(R.string.action_save),
            onClick = { saveThen(model, date, onDone, state) { AxessHaptics.press(context) } },
            modifier = Modifier.fillMaxWidth().testTag("log.save"),
        )
        // The minimum height of 44 dp gives the link a usable touch target.
        LinkText(
            stringResource(R.string.action_not_now),
            onClick = onDone,
            modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(min = 44.dp).clickable { onDone() },
        )
    }
}

/**
 * The keys, not the labels, are what gets stored in the day's symptoms. Renaming a key makes days
 * saved earlier stop matching it.
 */
private val SYMPTOMS = listOf(
    "mood" to R.string.log_symptom_mood,
    "pain" to R.string.log_symptom_pain,
    "fatigue" to R.string.log_symptom_fatigue,
    "headache" to R.string.log_symptom_headache,
    "other" to R.string.log_symptom_other,
)

/**
 * Removes the symptom if it is present and adds it if it is absent. Toggling "pain" twice on a day
 * with no symptoms leaves it with none.
 */
fun toggleSymptom(day: AxessDay, symptom: String): AxessDay =
    day.copy(symptoms = if (symptom in day.symptoms) day.symptoms - symptom else day.symptoms + symptom)

/**
 * Reads the state when called, so click handlers act on the latest draft rather than on the value
 * from the last composition.
 */
private fun currentDay(state: MutableState<AxessDay>) = state.value

private fun setIntensity(value: Int, state: MutableState<AxessDay>) {
    setDay(state, currentDay(state).copy(intensity = value))
}

private fun Modifier.setDescription(text: String): Modifier = semantics { contentDescription = text }

@Composable
private fun SymptomChips(state: MutableState<AxessDay>) {
    ChipRow {
        SYMPTOMS.forEach { (key, label) ->
            val text = stringResource(label)
            AxessKitChip(text, selected = key in currentDay(state).symptoms, onClick = { setDay(state, toggleSymptom(currentDay(state), key)) })
        }
    }
}

@Composable
private fun IntensityStrip(state: MutableState<AxessDay>) {
    // Reading the draft here makes the strip recompose whenever the draft changes.
    val now = currentDay(state)
    ChipRow(Modifier.testTag("log.intensity.group")) {
        AxessIntensity.entries.forEach { value ->
            val meaning = AxessIntensity.meaning(value)
            val selected = now.intensity == value
            // The minimum size of 48 by 56 dp keeps each option large enough to tap.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .widthIn(min = 56.dp)
                    .clip(AxessShapes.chip)
                    .background(if (selected) AxessTheme.colors.inkPrimary else Color.Transparent)
                    .border(1.dp, if (selected) AxessTheme.colors.inkPrimary else AxessTheme.colors.lineStrong, AxessShapes.chip)
                    .setDescription(stringResource(R.string.log_intensity_cd, value, 5, stringResource(meaning.label)))
                    .clickable(role = Role.RadioButton) { setIntensity(value, state) }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.log_intensity_cd, value, 5, stringResource(meaning.label)),
                    style = AxessTheme.type.label,
                    color = if (selected) AxessTheme.colors.paper else AxessTheme.colors.inkPrimary,
                )
            }
        }
    }
}

@Composable
private fun PillSection(tracking: AxessTracking, model: AxessTrackingViewModel, date: LocalDate, state: MutableState<AxessDay>, onDone: () -> Unit, nav: AxessNav) {
    ChipRow {
        // The break option exists only when a combined pill is tracked. With any other pill, only
        // taken and forgot are offered.
        listOfNotNull(
            PillMark.TAKEN to R.string.pill_taken,
            PillMark.MISSED to R.string.pill_forgot,
            if (tracking.has(AxessMethod.COMBINED_PILL)) PillMark.BREAK to R.string.pill_break else null,
        ).forEach { (value, label) ->
            val text = stringResource(label)
            // Tapping the selected chip clears the mark to null, so the row acts as a radio group
            // that can be left empty.
            AxessKitChip(text, selected = currentDay(state).pill == value, onClick = { setDay(state, currentDay(state).copy(pill = if (currentDay(state).pill == value) null else value)) }, role = Role.RadioButton)
        }
    }
    // The guidance link appears only while the draft is marked as missed.
    if (currentDay(state).pill == PillMark.MISSED) {
        val seeGuidance = stringResource(R.string.log_see_what_to_do)
        LinkText(seeGuidance, onClick = {
            val pill = tracking.methods.first { it.isPill }
            saveThen(model, date, onDone, state) { nav.push(Routes.method(pill.id)) }
        })
    }
}

@Composable
private fun PrepChip(state: MutableState<AxessDay>) {
    AxessKitChip(stringResource(R.string.pill_taken), selected = currentDay(state).prep, onClick = { setDay(state, currentDay(state).copy(prep = !currentDay(state).prep)) })
}

@Composable
private fun ThreadSection(state: MutableState<AxessDay>) {
    ChipRow {
        // Each thread chip works like the pill chips: tapping it again clears the mark.
        AxessKitChip(stringResource(R.string.threads_checked_fine), selected = currentDay(state).threads == ThreadMark.OK, onClick = { setDay(state, currentDay(state).copy(threads = if (currentDay(state).threads == ThreadMark.OK) null else ThreadMark.OK)) }, role = Role.RadioButton)
        AxessKitChip(stringResource(R.string.threads_feels_different), selected = currentDay(state).threads == ThreadMark.DIFFERENT, onClick = { setDay(state, currentDay(state).copy(threads = if (currentDay(state).threads == ThreadMark.DIFFERENT) null else ThreadMark.DIFFERENT)) }, role = Role.RadioButton)
    }
    if (currentDay(state).threads == ThreadMark.DIFFERENT) {
        BodyText(stringResource(R.string.log_threads_different), modifier = Modifier.padding(top = 8.dp), fontSize = 14)
    }
}
