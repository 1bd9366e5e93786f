package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welrarix.axess.R
import com.welrarix.axess.core.data.LastStiTest
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.StiTestPlace
import com.welrarix.axess.core.data.StiTestType
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.ui.theme.axessUrgent
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessLilacTone
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun DiaryEntryScreen(entryId: String?, modifier: Modifier = Modifier) {
    val model = localAxessTracking.current
    val nav = localAxessNav.current
    val context = LocalContext.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    val entry = remember(tracking, entryId) { tracking?.diary?.find { it.id == entryId } }

    // The form is pre-filled from the entry once (when it loads) and then edited locally.
    var status by rememberSaveable(entry) { mutableStateOf(entry?.status ?: "") }
    // Every form field is keyed on entry, so a different entry value from tracking discards
    // unsaved local edits.
    var contraception by rememberSaveable(entry) { mutableStateOf(entry?.contraception ?: "") }
    var participants by rememberSaveable(entry) {
        // A participants count of 0 shows as empty, so no count chip starts selected.
        mutableStateOf(entry?.let { if (it.participants > 0) it.participants.toString() else "" }.orEmpty())
    }
    var date by rememberSaveable(entry) {
        mutableStateOf(entry?.occurredAt?.toLocalDate()?.format(AxessFmt.iso) ?: LocalDate.now().format(AxessFmt.iso))
    }
    var time by rememberSaveable(entry) {
        mutableStateOf(entry?.occurredAt?.toLocalTime()?.format(AxessFmt.hhmm) ?: LocalTime.now().format(AxessFmt.hhmm))
    }
    var testedSti by rememberSaveable(entry) { mutableStateOf(entry?.testedSti ?: false) }
    var notes by rememberSaveable(entry) { mutableStateOf(entry?.notes.orEmpty()) }
    var dateError by rememberSaveable(entry) { mutableStateOf<String?>(null) }
    // This starts true, so the button is enabled on first show and whenever entry changes.
    var canSave by rememberSaveable(entry) { mutableStateOf(true) }

    /** Builds the [SexDiaryEntry] being edited from the current form state (none become null/0). */
    fun draft(): SexDiaryEntry = SexDiaryEntry(
        id = entry?.id ?: UUID.randomUUID().toString(),
        occurredAt = try {
            // If the date can't be parsed, the draft keeps the entry's existing time, or now for a
            // new entry. The save handler checks the date separately through encounterDateTime().
            val d = LocalDate.parse(date.trim(), AxessFmt.iso)
            // An unreadable time does not block saving: it falls back to noon, so "25:00" on a
            // valid date saves as 12:00 that day.
            val t = runCatching { LocalTime.parse(time.trim(), AxessFmt.hhmm) }.getOrElse { LocalTime.NOON }
            LocalDateTime.of(d, t)
        } catch (e: Exception) {
            entry?.occurredAt ?: LocalDateTime.now()
        },
        status = status,
        contraception = contraception,
        participants = participants.toIntOrNull() ?: 0,
        testedSti = testedSti,
        notes = notes.trim(),
        saveToFeed = entry?.saveToFeed ?: false,
    )

    // The chip groups write the chosen array string straight into the entry, so saved values are
    // these labels as displayed.
    val statuses = context.resources.getStringArray(R.array.diary_status)
    val contraceptions = context.resources.getStringArray(R.array.diary_contraception)
    val countOptions = context.resources.getStringArray(R.array.diary_participants)
    // These strings are resolved here because onClick is not composable and cannot call
    // stringResource.
    val invalidDate = stringResource(R.string.diary_error_date)
    val futureDate = stringResource(R.string.diary_error_future)
    val backLabel = stringResource(R.string.common_back)
    val heading = if (entry == null) stringResource(R.string.diary_add_entry) else stringResource(R.string.diary_edit_entry)

    Column(modifier.fillMaxSize()) {
        TopBar(
            title = heading,
            onBack = nav::back,
            backLabel = backLabel,
            actions = {
                if (entry != null) {
                    // The entry is deleted before navigating back. The toast text is read from
                    // context, so it doesn't depend on this screen staying composed.
                    TopBarIconButton(Icons.Rounded.DeleteOutline, AxessStrings.deleteLog, {
                        model.deleteDiary(entry.id); nav.back()
                        nav.toast(context.getString(R.string.diary_deleted))
                    }, danger = true)
                }
            },
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Field(AxessStrings.occurred) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Editing the date clears a shown error. Editing the time does not.
                        AxessTextField(date, { date = it; dateError = null }, Modifier.weight(1f), placeholder = "YYYY-MM-DD")
                        AxessIconButton(Icons.Rounded.CalendarToday, AxessStrings.chooseDate, {
                            // The picker allows past dates. A future date is still rejected when
                            // saving.
                            AxessPickers.pickDate(context, date, futureOnly = false) { date = it; dateError = null }
                        })
                        AxessTextField(time, { time = it }, Modifier.weight(1f), placeholder = "HH:MM")
                    }
                }
            }
            item { AxessChipGroup(AxessStrings.status, statuses.toList(), status, { status = it }) }
            item { AxessChipGroup(AxessStrings.protection, contraceptions.toList(), contraception, { contraception = it }) }
            item { AxessChipGroup(AxessStrings.participants, countOptions.toList(), participants, { participants = it }) }
            item { AxessSwitchCard(AxessStrings.stiTestedAfter, testedSti, { testedSti = it }) }
            item {
                Field(AxessStrings.notes) {
                    AxessTextField(notes, { notes = it }, Modifier.fillMaxWidth(), placeholder = "", singleLine = false)
                }
            }
            // This is set only by a save attempt, so the error never shows before the first tap.
            if (dateError != null) item { Text(dateError.orEmpty(), color = axessUrgent, style = MaterialTheme.typography.bodySmall) }
            item {
                AxessButton(
                    if (canSave) AxessStrings.saveEntry else AxessStrings.saving,
                    onClick = {
                        // Saving is blocked while the date is empty, or when the date and time
                        // can't be read or lie in the future.
                        val entryDraft = draft()
                        val at = entryDraft.encounterDateTime()
                        var err: String? = invalidDate
                        if (date.isNotBlank()) err = if (at != null && !at.isAfter(LocalDateTime.now())) null else futureDate
                        dateError = err
                        if (dateError == null) {
                            // This disables the button and shows the saving label until saveDiary
                            // answers. onError re-enables it. On success the screen navigates
                            // back, so it is never reset.
                            canSave = false
                            // saveToFeed is passed as testedSti here, while the draft still
                            // carries the entry's previous saveToFeed value.
                            model.saveDiary(entryDraft, isNew = entry == null, saveToFeed = testedSti, onError = { canSave = true }) {
                                // The archived message is shown only for a new entry marked as STI
                                // tested. Edits always get the saved message.
                                if (entry == null && testedSti) {
                                    nav.toast(context.getString(R.string.diary_archived))
                                } else {
                                    nav.toast(context.getString(R.string.diary_saved))
                                }
                                nav.back()
                            }
                        }
                    },
                    enabled = canSave,
                )
            }
            // The saved-off note appears only for an existing entry whose saveToFeed is false.
            if (entry != null && !entry.saveToFeed) item {
                Text(
                    context.getString(R.string.diary_saved_off),
                    modifier = Modifier.padding(top = 2.dp).fillMaxWidth(),
                    color = axessMutedInk,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun Field(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The heading semantics let screen readers jump between field labels.
        Text(label, color = axessInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(bottom = 8.dp).semantics { heading() })
        content()
    }
}

@Composable
private fun InfoBox(text: String) {
    // The outer padding sits before clip and background, so the top gap stays uncoloured. The last
    // padding insets the text inside the lilac box.
    BodyText(
        text,
        modifier = Modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(axessLilacTone)
            .padding(12.dp),
        size = 14,
    )
}

// MARK: - Last STI test card
/** A one-line summary of the last STI test: its date, place and type. */
@Composable
fun lastTestLine(test: LastStiTest): String = listOfNotNull(
    ukDate(test.date),
    test.where?.let { stringResource(if (it == StiTestPlace.CLINIC) R.string.test_where_clinic else R.string.test_where_home).lowercase() },
    test.type?.let {
        // Each label is lowercased to read mid-line. listOfNotNull drops a missing place or type,
        // so an entry with only a date and a swab test joins as "<date> · swab".
        stringResource(
            when (it) {
                StiTestType.SWAB -> R.string.test_type_swab
                StiTestType.BLOOD -> R.string.test_type_blood
                StiTestType.BOTH -> R.string.test_type_both_line
            },
        ).lowercase()
    },
).joinToString(" · ")

/** Last STI test card: a form to record the last STI test. */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun LastTestCard(modifier: Modifier = Modifier) {
    val model = localAxessTracking.current
    val nav = localAxessNav.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    val saved: LastStiTest? = tracking?.lastTest

    // The date field starts empty; place, type and next date start from the saved test
    // and are refilled whenever the saved value changes.
    val (last, setLast) = rememberSaveable { mutableStateOf("") }
    // Keyed on saved, so a new saved test overwrites any unsaved choice here.
    val (where, setWhere) = rememberSaveable(saved) { mutableStateOf<StiTestPlace?>(saved?.where) }
    val (type, setType) = rememberSaveable(saved) { mutableStateOf<StiTestType?>(saved?.type) }
    val (next, setNext) = rememberSaveable(saved) { mutableStateOf(saved?.nextDate ?: "") }
    val today = LocalDate.now()
    // This is resolved during composition because stringResource can't be called inside the
    // onClick lambda.
    val savedMessage = stringResource(R.string.track_saved)

    AxessPressCard(modifier, tone = AxessTone.LILAC) {
        val context = LocalContext.current
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AxessIconTile(Icons.Rounded.LocalHospital, AxessTone.LILAC)
                Text(AxessStrings.lastStiTest, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // The chevron shows only once a test has been saved.
                if (saved != null) Icon(Icons.Rounded.ChevronRight, null, tint = axessMutedInk)
            }
            FieldLabel("Date of last STI test")
            AxessTextField(last, setLast, Modifier.fillMaxWidth(), placeholder = "YYYY-MM-DD") {
                AxessIconButton(Icons.Rounded.CalendarToday, AxessStrings.chooseDate, {
                    AxessPickers.pickDate(context, last, futureOnly = false, minDate = null) { setLast(it) }
                })
            }
            FieldLabel("Where was it done?")
            AxessChipGroup(
                options = listOf(AxessStrings.testWhereClinic, AxessStrings.testWhereHome),
                selected = where?.label,
                onSelected = { setWhere(it.toStiTestPlace()) },
            )
            FieldLabel(AxessStrings.testTypeLabel)
            AxessChipGroup(
                options = StiTestType.entries.map { context.getString(it.labelRes) },
                selected = type?.let { context.getString(it.labelRes) },
                onSelected = { setType(it.toStiTestType()) },
            )
            FieldLabel("Next test date (optional)")
            AxessTextField(next, setNext, Modifier.fillMaxWidth(), placeholder = "YYYY-MM-DD") {
                AxessIconButton(Icons.Rounded.CalendarToday, AxessStrings.chooseDate, {
                    // minDate = last stops the next date from being picked before the last test
                    // date. futureOnly limits it to future dates.
                    AxessPickers.pickDate(context, next, futureOnly = true, minDate = last) { setNext(it) }
                })
            }
            AxessButton("Save test date", {
                model.saveLastTest(
                    LastStiTest(date = last.trim(), where = where, type = type, nextDate = next.trim().ifEmpty { null }),
                )
                // The toast appears right after the save call, without waiting for a result.
                nav.toast(savedMessage)
            }, Modifier.fillMaxWidth(), icon = Icons.Rounded.Save)
            Text(
                "Keep this updated so Axess can remind you when a test is due. Axess never takes or stores a diagnosis.",
                style = MaterialTheme.typography.bodySmall, color = axessMutedInk,
            )
        }
    }
}
