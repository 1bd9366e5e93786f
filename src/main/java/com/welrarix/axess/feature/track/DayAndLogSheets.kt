package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.cycleInfo
import com.welrarix.axess.core.data.isBleedGuess
import com.welrarix.axess.designsystem.AxessBottomSheet
import java.time.LocalDate

/**
 * Stored days hold these exact strings, and toggleSymptom compares against them, so the text is a
 * key and not display copy.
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
val MOODS = listOf("😄", "🙂", "😐", "🙁", "😠")

// One ARGB colour per pain score 0..10, from pale pink to deep purple.
private val PAIN_COLOURS = listOf(
    0xFFFBE6F6L, 0xFFFBE6F6L, 0xFFF6D6F0L, 0xFFF1C7EBL,
    0xFFF4AFD0L, 0xFFEE9FCAL, 0xFFE890C4L, 0xFFD57CBAL,
    0xFFC46AB0L, 0xFF9F79B3L, 0xFF6B3484L,
)

/**
 * Scores 0..8 fall into four bands; anything else, including a negative score or one above 10,
 * gets the urgent band.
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
        // The mood survives only while "Mood changes" is still listed. Deselecting it sets the
        // mood to null.
        day.copy(symptoms = next, mood = if (SYMPTOM_MOOD in next) day.mood else null)
    }
}

/** The display label for a persisted symptom value (the value itself for an unknown stored value). */
@Composable
private fun symptomLabel(s: String): String = SYMPTOMS.firstOrNull { it.first == s }?.second?.let { stringResource(it) } ?: s

/** The day sheet: a date, a coloured flow chip, any sex logged, and a way in to the day editor. */
@Composable
fun DaySheet(date: LocalDate, onDismiss: () -> Unit, onEdit: (LocalDate) -> Unit) {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Until tracking data is loaded, the sheet composes nothing.
    val t = model.tracking.collectAsStateWithLifecycle().value ?: return
    val day = t.day(date)
    // Today is read once, so the future check and the bleed guess agree on the same date.
    val today = LocalDate.now()
    // Strictly after, so today itself can still be edited.
    val after = date.isAfter(today)
    val sex = t.diary.filter { it.epochDay == date.toEpochDay() }
    // The guess comes from the cycle as of today, not as of the shown date.
    val guessed = isBleedGuess(cycleInfo(t.days, today), t.predictsBleeds, date, today)
    AxessBottomSheet(onDismiss, Modifier.statusBarsPadding(), title = dayTitle(date)) {
        val s = this
        with(s) {
            // A future date shows only the note. Chips, sex entries and bleeding are all skipped.
            when {
                after -> Text(
                    stringResource(R.string.track_day_future),
                    color = Axess.ink3,
                    style = AxessType.bodySoft,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 22.dp),
                )
                
                else -> {
                    // Mood and idea chips, each opening the day editor. At least one chip always
                    // shows (State when there's nothing recorded).
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.padding(bottom = 10.dp),
                    ) {
                        val mood = day.mood
                        val unrationed = moodIsUnrationed(day)
                        val idea = day.ideaOfDay
                        // An unrationed mood gets the gold "high" chip in place of the plain mood
                        // chip, never both.
                        if (mood != null && unrationed) {
                            AnnotationChip(
                                Glyph.SPARKLE, stringResource(R.string.annot_day_high) + " ✦",
                                Track.GOLD, bg = Track.GOLD.copy(alpha = 0.10f)

                            ) { onEdit(date) }
                        } else if (mood != null) {
                            AnnotationChip(Glyph.HEART, stringResource(R.string.annot_day_mood), Track.ROSE) { onEdit(date) }
                        }
                        if (idea != null) {
                            AnnotationChip(
                                Glyph.SPARKLE, stringResource(R.string.annot_day_idea), Track.GOLD.copy(alpha = 0.85f)
                            ) { onEdit(date) }
                        }
                        // With no mood and no idea, this fallback keeps the row from being empty.
                        if (mood == null && idea == null) {
                            AnnotationChip(Glyph.CAL, stringResource(R.string.annot_day_state), Track.LAV2) { onEdit(date) }
                        }
                    }
                    // A future day has no sex to show and nothing to edit.
                    if (!after) {
                        if (sex.isNotEmpty()) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 4.dp)
                                    .padding(bottom = 10.dp),
                            ) {
                                // A single entry links straight to its editor. Methods other than
                                // Oral and Toy use the heart icon.
                                if (sex.size == 1) {
                                    AnnotationChip(
                                        icon = when (sex.first().method) {
                                            "Oral" -> Glyph.LIPS
                                            "Toy" -> Glyph.TOY
                                            else -> Glyph.HEART
                                        },
                                        text = dayLabel(ctx, sex.first()),
                                    ) { nav.add(Route.SexEdit(sex.first().id)) }
                                } else {
                                    // The count chip does nothing on tap. Only the pencil chip
                                    // navigates, to Stats when there are several entries.
                                    AnnotationChip(Glyph.HEART, "${sex.size} times") {}
                                }
                                Spacer(Modifier.width(5.dp))
                                AnnotationChip(Glyph.PENCIL, stringResource(R.string.day_log_more)) {
                                    if (sex.size == 1) nav.add(Route.SexEdit(sex.first().id)) else nav.add(Route.Stats)
                                }
                            }
                        } else {
                            AnnotationChip(
                                Glyph.PLUS, stringResource(R.string.cd_log_sex),
                                Track.LAV3,
                                dashed = true,
                                modifier = Modifier.padding(bottom = 10.dp)
                            ) {
                                onDismiss()
                                addSex(nav, date, ctx)
                            }
                        }
                    }
                    // Bleeding: what's logged, a qualified guess at a real period, or nothing —
                    // but a symptoms-only day still names what's there (honestly, not a faked flow).
                    when {
                        // Order matters here. Logged flow wins over symptoms, and symptoms win
                        // over the guess. A guessed bleed therefore never shows on a day with any
                        // flow or symptom logged.
                        day.flow != null -> {
                            AnnotationChip(
                                Glyph.DROPLET, bloodLabel(day.flow),
                                Track.flowColour(day.flow),
                                bg = Track.flowColour(day.flow).copy(alpha =

                                    .10f
                                ),
                                modifier = Modifier.padding(bottom = 10.dp)
                            ) { onEdit(date) }
                        }

                        day.symptoms.isNotEmpty() -> {
                            AnnotationChip(
                                Glyph.FIRE,
                                stringResource(R.string.day_tag_symptoms),
                                modifier = Modifier.padding(bottom = 16.dp)
                            ) { onEdit(date) }
                        }

                        // This is reached only when the day has no flow and no symptoms, and the
                        // cycle guess covers this date.
                        guessed -> {
                            AnnotationChip(
                                Glyph.DROPLET, "maybe bleeding?",
                                Track.ROSE,
                                bg = Track.ROSE.copy(alpha = .08f),
                                modifier = Modifier.padding(bottom = 10.dp)
                            ) { onEdit(date) }
                        }

                        else -> {}
                    }
                }
            }
        }
    }
}
