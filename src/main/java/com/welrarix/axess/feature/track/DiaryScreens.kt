/*
 * Builds the diary screens: a list with due test follow-ups, a reminder opt-in card, the last STI
 * test card and one row per partner, plus an add/edit form for a single diary entry. Both screens
 * read the AxessTracking snapshot from the tracking view model in LocalAxessTracking and the
 * reminder state flow from DiaryReminderManager, and show AxessLoading until tracking is non-null.
 * The form keeps each field in its own MutableState, hands those holders down to the field
 * composables, and turns them back into a SexDiaryEntry with diaryEntryDraft, both on every
 * recomposition for the test-date preview and at save time. Saving checks the draft first and only
 * then calls model.saveDiary, which leaves the screen on success. The last-test card works the
 * same way: applyLastTest fills its editor states before the editor is shown, and saveLastTest
 * builds a LastStiTest from them.
 */
package com.welrarix.axess.feature.track

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDiary
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.LastStiTest
import com.welrarix.axess.core.data.RelationshipUnit
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.StiTestPlace
import com.welrarix.axess.core.data.StiTestType
import com.welrarix.axess.core.data.normalizedPartnerName
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.DiaryReminderState
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessListRow
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessSwitch
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessBlush
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessUrgent
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Lists the diary: a button to add an entry, the last STI test card, one card per follow-up that
 * AxessDiary.due reports for today, the reminder card and the partner rows.
 */
@Composable
fun DiaryScreen() {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    // A null tracking value means the data has not loaded yet, so the loading view is shown and
    // nothing below is composed.
    val t = tracking ?: return AxessLoading()
    val today = LocalDate.now()
    val toastWeek = stringResource(R.string.diary_toast_week)
    val toastOff = stringResource(R.string.diary_toast_off)
    val ctx = LocalContext.current
    // The reminder state flow is made again only when the context changes.
    val reminderStates = remember(ctx) { DiaryReminderManager.states(ctx) }
    // The initial value is read straight from DiaryReminderManager.state, so the first frame
    // already shows the stored reminder state before the flow emits.
    val reminderState = reminderStates.collectAsStateWithLifecycle(initialValue = DiaryReminderManager.state(ctx))
    AxessPage(
        stringResource(R.string.diary_title),
        intro = stringResource(R.string.diary_intro),
    ) {
        // Routes.diaryEntry() is called with no id, so the entry screen opens in add mode.
        AxessPrimaryCta(stringResource(R.string.diary_add_last), onClick = { nav.push(Routes.diaryEntry()) })
        BodyText(
            stringResource(R.string.diary_calendar_note),
            modifier = Modifier.padding(top = 8.dp),
            size = 13,
        )

        // LastTestCard reads tracking and the nav from the composition locals itself, so only the
        // spacing is passed in.
        LastTestCard(modifier = Modifier.padding(top = 16.dp))

        // Entries that are due to be followed up.
        AxessDiary.due(t, today).forEach { missed ->
            AxessPressCard(Modifier.padding(top = 16.dp), AxessTone.PETAL) {
                // Passing this gives DiaryDueContent the card's ColumnScope, which it needs for
                // the scoped layout calls.
                DiaryDueContent(missed, nav, model, toastWeek, toastOff, reminderState, this)
            }
        }

        // Diary entry reminders.
        DiaryReminderCard(reminderState.value, modifier = Modifier.padding(top = 16.dp))

        // Partners: one group per normalized name, newest first within and between groups.
        val byPartner = t.diary
            .filter { it.partnerName.isNotBlank() }
            .groupBy { normalizedPartnerName(it.partnerName) }
            .values
            .map { list -> list.sortedWith(SexDiaryEntry.chronologicalOrder.reversed()) }
            .sortedWith(DiaryEntryListComparator())
        // When no entry has a non-blank partner name, the whole section and its heading are left
        // out.
        if (byPartner.isNotEmpty()) {
            AxessSection(stringResource(R.string.diary_partners), Modifier.padding(top = 24.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                byPartner.forEach { ordered ->
                    val newest = ordered.first()
                    // The row subtitle is built from up to three parts joined by " · ". For
                    // example, a partner with three entries whose newest had no condom gets the
                    // last date, then the count of times, then the no-condom note; with one entry
                    // and a condom, only the date remains.
                    val last = buildString {
                        append(stringResource(R.string.diary_last_time, ukDate(LocalDate.ofEpochDay(newest.epochDay))))
                        if (ordered.size > 1) append(" · ").append(stringResource(R.string.diary_times, ordered.size))
                        if (!newest.condomUsed) append(" · ").append(stringResource(R.string.diary_no_condom))
                    }
                    // The row shows the newest entry's name as typed, and tapping it opens that
                    // newest entry for editing.
                    AxessListRow(
                        title = newest.partnerName,
                        onClick = { openDiaryEntry(nav, newest) },
                        line = last,
                        leading = { DiaryPartnerInitial(newest) },
                    )
                }
            }
        }

        // The source note closes the page after every other section.
        SourceNote(stringResource(R.string.diary_source))
    }
}

/**
 * Shared 24-hour "HH:mm" pattern, used to fill the time of a new entry, e.g. 21:07.
 */
private val TIME = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The add/edit screen of route diary/entry: edits the entry [entryId], or adds one on [date]
 * (today when null). Save checks the form and stores it with the reminder choice; an edited entry
 * can be deleted.
 */
@Composable
fun DiaryEntryScreen(entryId: Long?, date: LocalDate? = null) {
    // The locals are read before the null check below so the composable always makes the same
    // calls in the same order.
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val context = LocalContext.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    // No match, whether entryId is null or the id is no longer in the diary, leaves entry null,
    // and the form then acts as an add form.
    val entry = remember(tracking, entryId) { tracking?.diary?.find { it.id == entryId } }
    // When tracking is still null, the loading view is shown and the form is not built.
    val t = tracking ?: return AxessLoading()
    val today = LocalDate.now()
    val reminderStates = remember(context) { DiaryReminderManager.states(context) }
    val reminderState by reminderStates.collectAsStateWithLifecycle(initialValue = DiaryReminderManager.state(context))

    // The form is pre-filled from the entry once (when it loads) and then edited locally.
    // Every form field is keyed on entry, so a different entry value from tracking discards
    // unsaved local edits. A new entry starts at the current time.
    val whenEpochDay = rememberSaveable(entry) { mutableStateOf(entry?.epochDay ?: (date ?: today).toEpochDay()) }
    val timeOfDay = rememberSaveable(entry) { mutableStateOf(entry?.timeOfDay ?: LocalTime.now().format(TIME)) }
    val who = rememberSaveable(entry) { mutableStateOf(entry?.partnerName.orEmpty()) }
    val someoneNew = rememberSaveable(entry) { mutableStateOf(entry?.newPartner ?: false) }
    // A new entry starts with the condom answer set to yes.
    val condom = rememberSaveable(entry) { mutableStateOf(entry?.condomUsed ?: true) }
    val notes = rememberSaveable(entry) { mutableStateOf(entry?.note.orEmpty()) }
    // The relationship unit is held as its enum name, or null when unanswered; diaryEntryDraft
    // turns it back with RelationshipUnit.valueOf.
    val length = rememberSaveable(entry) { mutableStateOf(entry?.relationshipUnit?.name) }
    // Null means the both-tested question is not answered yet; neither chip is selected then.
    val bothTested = rememberSaveable(entry) { mutableStateOf(entry?.testedSinceTogether) }
    // Reminders default to on for a new entry, and for an edited entry unless its id is in
    // diaryReminderOff.
    val remind = rememberSaveable(entry) { mutableStateOf(entry == null || entry.id !in t.diaryReminderOff) }
    // Not keyed on entry, so whether the hint is open survives a change of entry.
    val showWhy = rememberSaveable { mutableStateOf(false) }
    // The error and failure flags use remember, not rememberSaveable, so they start empty again
    // when the activity is recreated.
    val errorMessage = remember(entry) { mutableStateOf<String?>(null) }
    val saveFailed = remember(entry) { newBooleanState() }
    // Known partners for the quick-pick chips: newest first, one per normalized name.
    val people = t.diary
        .sortedWith(SexDiaryEntry.chronologicalOrder.reversed())
        .map { it.partnerName }
        .filter { it.isNotBlank() }
        .distinctBy { normalizedPartnerName(it) }
    // As AxessDiary.reminds: a test is asked for with someone new, or unless both have tested.
    val showTestDate = someoneNew.value || bothTested.value != true

    // The title switches between add and edit on whether an entry was found, not on whether an id
    // was passed.
    AxessPage(stringResource(if (entry == null) R.string.diary_add_title else R.string.diary_edit_title)) {
        // Back leaves without saving; unsaved edits in the form are dropped.
        LinkText(stringResource(R.string.action_back)) { nav.back() }
        // The entry's own reminder choice, offered while diary reminders are on and a test is asked
        // for.
        if (reminderState.optedIn && showTestDate) {
            // The row owns the toggle and its Switch role, so the whole 48 dp line is one touch
            // target and one accessibility node.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(value = remind.value, role = Role.Switch, onValueChange = { remind.value = it })
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.diary_remind_toggle),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = axessInk,
                    modifier = Modifier.weight(1f),
                )
                // With onCheckedChange null the switch only shows the state; clicks reach the
                // row's toggleable instead.
                AxessSwitch(checked = remind.value, onCheckedChange = null)
            }
        }
        // remindersEnabled is on only while diary reminders are opted in and this entry's own
        // switch is on; saveAction also needs showTestDate before it asks for a reminder.
        diaryEntryContent(
            showTestDate = showTestDate,
            remindersEnabled = reminderState.optedIn && remind.value,
            entry = entry,
            whenEpochDay = whenEpochDay,
            timeOfDay = timeOfDay,
            who = who,
            someoneNew = someoneNew,
            condom = condom,
            notes = notes,
            length = length,
            bothTested = bothTested,
            errorMessage = errorMessage,
            missingLengthMessage = stringResource(R.string.diary_how_long),
            missingNameMessage = stringResource(R.string.diary_error_name),
            saveFailed = saveFailed,
            model = model,
            nav = nav,
            showWhy = showWhy,
            today = today,
            context = context,
            people = people,
            tracking = t,
            showCondomLink = true,
        )
        // An edited entry whose reminder was stopped from the diary says so.
        if (entry != null && entry.id in t.diaryReminderOff) {
            // Reuses the same text as the stop-reminder toast shown from the diary list.
            BodyText(stringResource(R.string.diary_toast_off), Modifier.padding(top = 8.dp), color = axessMutedInk, size = 13)
        }
    }
}

/**
 * Content of a follow-up card for one due entry: a title naming the partner, an order-kit button,
 * and chips that snooze the reminder for a week or stop it, each followed by a toast. The snooze
 * chip appears only while the reminder state is active and points at this entry's id; the stop
 * chip is always shown.
 */
@Composable
fun DiaryDueContent(
    entry: SexDiaryEntry,
    nav: AxessNav,
    model: AxessTrackingViewModel,
    weekToast: String,
    stopToast: String,
    state: State<DiaryReminderState>,
    scope: androidx.compose.foundation.layout.ColumnScope,
) {
    // with(scope) makes the card's ColumnScope the receiver, so the scoped layout calls resolve
    // inside this function.
    with(scope) {
        CardTitle(stringResource(R.string.diary_due_title, entry.partnerName))
        BodyText(
            stringResource(R.string.diary_due_text),
            modifier = Modifier.padding(top = 4.dp),
        )
        // The kit action goes through nav.act with the "kit" key, the same key openKit uses.
        AxessPrimaryCta(
            text = stringResource(R.string.action_order_kit),
            onClick = { nav.act("kit") },
            modifier = Modifier.padding(top = 12.dp),
        )
        ChipRow(modifier = Modifier.padding(top = 12.dp)) {
            // Snoozing is only offered while this entry's reminder is the active one.
            if (state.value.active && state.value.entryId == entry.id) {
                AxessKitChip(stringResource(R.string.diary_remind_week), false, onClick = {
                    model.snoozeDiary(entry); nav.toast(weekToast)
                }, role = Role.Button)
            }
            // Stopping calls the model for this entry only; the list then shows the note on its
            // edit screen because its id ends up in diaryReminderOff.
            AxessKitChip(stringResource(R.string.diary_dont_remind), false, onClick = {
                model.stopDiaryReminder(entry); nav.toast(stopToast)
            }, role = Role.Button)
        }
    }
}

/**
 * Circle avatar showing the first character of the partner name in upper case; an empty name
 * leaves the circle blank, since take(1) returns an empty string.
 */
@Composable
fun DiaryPartnerInitial(entry: SexDiaryEntry) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(axessBlush)
            .border(axessBorderWidth, axessInk, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            entry.partnerName.take(1).uppercase(),
            color = axessInk,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/** Opens the diary entry screen for the given entry. */
fun openDiaryEntry(nav: AxessNav, entry: SexDiaryEntry) {
    // The entry id goes into the route so DiaryEntryScreen can find the entry again in tracking.
    nav.push(Routes.diaryEntry(entry.id))
}

/**
 * Wraps the reminder card content in a white card and supplies the inputs the content needs: the
 * context, the notification permission request and whether the STI_TEST reminder is enabled in
 * NotificationPreferences.
 */
@Composable
private fun DiaryReminderCard(state: DiaryReminderState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val requestPermission = rememberAskNotificationPermission()
    // Read on each recomposition, not observed, so a change made elsewhere only shows once this
    // card recomposes.
    val enabled = NotificationPreferences.isEnabled(context, Reminder.STI_TEST.id)
    AxessPressCard(modifier = modifier, tone = AxessTone.WHITE) {
        DiaryReminderCardContent(state, enabled, context, requestPermission)
    }
}

// This file holds part of DiaryScreens: the content of the diary reminder card,
// with its opt-in switch, its status line and the next-reminder date.

@Composable
internal fun ColumnScope.DiaryReminderCardContent(
    state: DiaryReminderState,
    enabled: Boolean,
    context: Context,
    onEnableAlertsNudge: () -> Unit,
) {
    // The whole row toggles the opt-in; turning it on also calls onEnableAlertsNudge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = state.optedIn,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = { nextOn ->
                    DiaryReminderManager.setOptedIn(context, nextOn)
                    if (nextOn) {
                        // The nudge runs only when turning the opt-in on; turning it off just
                        // stores the new value.
                        onEnableAlertsNudge()
                    }
                },
            )
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When the STI_TEST reminder is disabled, the label is dimmed to 40% alpha to match the
        // disabled switch.
        Text(
            stringResource(R.string.diary_reminder_card_toggle),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (enabled) axessInk else axessInk.copy(alpha = 0.4f),
            modifier = Modifier.weight(1f),
        )
        // The switch has no handler; the row's toggleable both changes the opt-in and honours the
        // disabled state.
        AxessSwitch(checked = state.optedIn, onCheckedChange = null, enabled = enabled)
    }
    // The hint text tells apart the enabled case from the case where reminders are switched off in
    // the profile settings.
    BodyText(
        stringResource(if (enabled) R.string.diary_reminder_private else R.string.diary_reminder_off_profile),
        size = 13,
    )
    // dueMillis is copied into a local so the null check lets Kotlin treat it as non-null below.
    val due = state.dueMillis
    // Worked case: opted in and active with a due time of tomorrow shows tomorrow's date; a due
    // time already past, or a null one, hides the line.
    if (state.optedIn && state.active && due != null && due > System.currentTimeMillis()) {
        // The epoch millis are turned into a date in the device's default zone, so the shown day
        // follows the phone's zone.
        val dueDate = Instant.ofEpochMilli(due)
            .atZone(ZoneId.systemDefault()).toLocalDate()
        BodyText(
            stringResource(R.string.diary_next_reminder, ukDate(dueDate)),
            modifier = Modifier.padding(top = 4.dp),
            size = 14,
            color = axessMutedInk,
        )
    }
}

/**
 * Starts the save-failed flag as false.
 */
private fun newBooleanState() = mutableStateOf(false)

private fun readBooleanState(state: MutableState<Boolean>) = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readWhenEpochDay(state: MutableState<Long>): Long = state.value

private fun readTimeOfDay(state: MutableState<String>): String = state.value

private fun readWho(state: MutableState<String>): String = state.value

private fun readSomeoneNew(state: MutableState<Boolean>): Boolean = state.value

private fun readCondom(state: MutableState<Boolean>): Boolean = state.value

private fun readNotes(state: MutableState<String>): String = state.value

private fun readRelationshipUnitName(state: MutableState<String?>): String? = state.value

private fun readBothTested(state: MutableState<Boolean?>): Boolean? = state.value

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

/**
 * Checks the draft with [SexDiaryEntry.validationError] and shows the first failed rule in
 * [errorMessage] ([missingNameMessage] for a missing name, [missingLengthMessage] for a known
 * partner without "how long"), saving nothing then. Otherwise saves it, with a reminder when
 * [remindersEnabled] and the entry asks for a test ([showTestDate]); a failed save sets
 * [saveFailed].
 */
private fun saveAction(
    missingLengthMessage: String,
    missingNameMessage: String,
    model: AxessTrackingViewModel,
    entry: SexDiaryEntry?,
    remindersEnabled: Boolean,
    whenEpochDay: MutableState<Long>,
    timeOfDay: MutableState<String>,
    who: MutableState<String>,
    someoneNew: MutableState<Boolean>,
    condom: MutableState<Boolean>,
    notes: MutableState<String>,
    length: MutableState<String?>,
    bothTested: MutableState<Boolean?>,
    errorMessage: MutableState<String?>,
    saveFailed: MutableState<Boolean>,
    nav: AxessNav,
    showTestDate: Boolean,
    remindedDate: String,
    savedNotice: String,
) {
    // diaryEntryDraft keeps the edited entry's id; a new entry gets the current epoch millis as
    // its id.
    val draft = diaryEntryDraft(entry, whenEpochDay, timeOfDay, who, someoneNew, condom, notes, length, bothTested)
    // Only the first matching rule is shown. Worked case: a blank name with no unit for a known
    // partner shows the name message, because the blank-name branch comes first; any other failure
    // shows the model's own message text.
    errorMessage.value = draft.validationError()?.let { message ->
        when {
            draft.partnerName.isBlank() -> missingNameMessage
            !draft.newPartner && draft.relationshipUnit == null -> missingLengthMessage
            else -> message
        }
    }
    // Returning here means nothing is saved and the flags are left as they are.
    if (readErrorMessage(errorMessage) != null) return
    // Clearing the flag first drops an old failure message before the new attempt.
    writeBooleanState(saveFailed, false)
    // A reminder is asked for only when the entry asks for a test at all, so an entry where both
    // have tested never gets one.
    val remind = remindersEnabled && showTestDate
    // isNew is set when no entry was found; onFailed only sets the flag, leaving the user on the
    // form to retry, while the trailing block runs after a successful save.
    model.saveDiary(draft, isNew = entry == null, remind = remind, onFailed = { writeBooleanState(saveFailed, true) }) {
        // The reminder toast carries the test date worked out at composition time.
        nav.toast(if (remind) remindedDate else savedNotice)
        nav.back()
    }
}

/**
 * Deletes the entry by id, goes back, then shows the notice; there is no confirmation step and no
 * failure callback.
 */
private fun deleteAction(model: AxessTrackingViewModel, entry: SexDiaryEntry, nav: AxessNav, notice: String) {
    model.deleteDiary(entry.id)
    nav.back()
    nav.toast(notice)
}

// Builds an entry from the current form state.
private fun diaryEntryDraft(
    entry: SexDiaryEntry?,
    whenEpochDay: MutableState<Long>,
    timeOfDay: MutableState<String>,
    who: MutableState<String>,
    someoneNew: MutableState<Boolean>,
    condom: MutableState<Boolean>,
    notes: MutableState<String>,
    length: MutableState<String?>,
    bothTested: MutableState<Boolean?>,
): SexDiaryEntry =
    SexDiaryEntry(
        id = entry?.id ?: System.currentTimeMillis(),
        epochDay = readWhenEpochDay(whenEpochDay),
        timeOfDay = readTimeOfDay(timeOfDay),
        partnerName = readWho(who),
        newPartner = readSomeoneNew(someoneNew),
        condomUsed = readCondom(condom),
        note = readNotes(notes),
        relationshipDuration =
            if (readSomeoneNew(someoneNew)) {
                // For a new partner, duration, unit and both-tested are all saved as null,
                // whatever the hidden fields still hold.
                null
            } else {
                // Duration is kept only when the chosen unit matches the unit already stored on
                // the entry. The form asks only the unit, so picking another unit, or any unit on a
                // new entry, saves a duration of one of that unit.
                readRelationshipUnitName(length)?.let { unitName ->
                    (if (unitName == entry?.relationshipUnit?.name) entry?.relationshipDuration else null) ?: 1
                }
            },
        relationshipUnit =
            if (readSomeoneNew(someoneNew) || readRelationshipUnitName(length) == null) {
                // An unanswered unit saves a null unit along with the null duration above.
                null
            } else {
                // The !! holds because this branch runs only when the name is non-null; the names
                // come from RelationshipUnit values, so valueOf finds a match.
                RelationshipUnit.valueOf(readRelationshipUnitName(length)!!)
            },
        testedSinceTogether = if (readSomeoneNew(someoneNew)) null else readBothTested(bothTested),
        contraceptionSnapshot = entry?.contraceptionSnapshot,
    )

// --- Diary entry ----------------------------------------------------

@Composable
fun ColumnScope.diaryEntryContent(
    showTestDate: Boolean,
    remindersEnabled: Boolean,
    entry: SexDiaryEntry?,
    whenEpochDay: MutableState<Long>,
    timeOfDay: MutableState<String>,
    who: MutableState<String>,
    someoneNew: MutableState<Boolean>,
    condom: MutableState<Boolean>,
    notes: MutableState<String>,
    length: MutableState<String?>,
    bothTested: MutableState<Boolean?>,
    errorMessage: MutableState<String?>,
    missingLengthMessage: String,
    missingNameMessage: String,
    saveFailed: MutableState<Boolean>,
    model: AxessTrackingViewModel,
    nav: AxessNav,
    showWhy: MutableState<Boolean>,
    today: LocalDate,
    context: Context,
    people: List<String>,
    tracking: AxessTracking,
    showCondomLink: Boolean,
) {
    // Fields are laid out 20 dp apart in the order when, who, someone new, how long, both tested,
    // condom and notes, followed by the test date, the messages and the actions.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // WHEN
        Field(stringResource(R.string.diary_when)) {
            // The date shown is read back from the form state on each recomposition, so a picked
            // date shows at once.
            diaryEntryTimeRow(showWhy, LocalDate.ofEpochDay(readWhenEpochDay(whenEpochDay)), whenEpochDay, timeOfDay, context)
        }
        // WHO
        Field(stringResource(R.string.diary_who)) {
            // The partner field can also set someoneNew, bothTested and length when a known
            // partner chip is tapped.
            DiaryPartnerField(who, people, entry, someoneNew, tracking, bothTested, length)
        }
        // someone new
        Field(stringResource(R.string.diary_someone_new)) {
            // Picking "yes" here hides the next two fields and clears the both-tested answer.
            DiaryNewNoteChoice(someoneNew, bothTested)
        }
        // how long together — hidden for a new partner
        if (!readSomeoneNew(someoneNew)) {
            Field(stringResource(R.string.diary_how_long)) { DiaryUnitChoice(length) }
        }
        // both tested — hidden for a new partner
        if (!readSomeoneNew(someoneNew)) {
            Field(stringResource(R.string.diary_both_tested)) {
                // The both-tested chips write straight into bothTested, which feeds showTestDate
                // in the caller.
                diaryChoiceSection(nav, bothTested)
            }
        }
        // condom
        Field(stringResource(R.string.diary_condom_question)) {
            // DiaryEntryScreen passes showCondomLink true, so hideEmergency is false there and the
            // emergency-contraception text and link are shown.
            emergencyAndPepSection(condom, !showCondomLink, nav)
        }
        // notes
        Field(stringResource(R.string.diary_notes)) { diaryNoteField(notes) }

        // The draft is rebuilt on every recomposition so the test date below follows each change
        // in the form.
        val draft =
            diaryEntryDraft(
                entry,
                whenEpochDay,
                timeOfDay,
                who,
                someoneNew,
                condom,
                notes,
                length,
                bothTested,
            )
        // when to get tested
        if (showTestDate) {
            // The wording switches between a reminder promise and a plain "get tested from" line;
            // both show the date from AxessDiary.testDate for the current draft.
            BodyText(
                if (remindersEnabled) {
                    stringResource(R.string.diary_will_remind, ukDate(AxessDiary.testDate(draft)))
                } else {
                    stringResource(R.string.diary_get_tested_from, ukDate(AxessDiary.testDate(draft)))
                },
                Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally),
            )
        }

        val whenMessage = readErrorMessage(errorMessage)
        // A validation message from saveAction is shown centred in the urgent colour until the
        // next save attempt.
        if (whenMessage != null) BodyText(whenMessage, Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally), color = axessUrgent)
        if (readBooleanState(saveFailed)) {
            // Set by the onFailed callback of model.saveDiary and cleared at the start of the next
            // save.
            BodyText(stringResource(R.string.diary_save_failed), color = axessUrgent, size = 13)
        }

        // Worked out here so the toast shown after saving uses the test date of the draft as last
        // composed.
        val remindedDate = stringResource(R.string.diary_saved_remind, ukDate(AxessDiary.testDate(draft)))
        val savedNotice = stringResource(R.string.track_saved)
        val saveLabel = stringResource(R.string.track_save)
        // The click lambda is kept across recompositions and remade only when a key changes;
        // saveAction reads the state holders when clicked, so typed values are always current
        // without being keys.
        AxessPrimaryCta(
            saveLabel,
            remember(
                entry,
                whenEpochDay,
                timeOfDay,
                who,
                someoneNew,
                condom,
                notes,
                length,
                bothTested,
                errorMessage,
                missingLengthMessage,
                missingNameMessage,
                saveFailed,
                model,
                remindersEnabled,
                nav,
                showTestDate,
                remindedDate,
                savedNotice,
            ) { {
                saveAction(missingLengthMessage, missingNameMessage, model, entry, remindersEnabled, whenEpochDay, timeOfDay, who, someoneNew, condom, notes, length, bothTested, errorMessage, saveFailed, nav, showTestDate, remindedDate, savedNotice)
            } },
            loading = false,
        )
        // Deleting is offered only when editing an existing entry.
        if (entry != null) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                val deletedNotice = stringResource(R.string.diary_deleted)
                val deleteLabel = stringResource(R.string.diary_delete)
                // The delete lambda is remembered on its inputs, so it is not rebuilt on every
                // recomposition.
                LinkText(
                    deleteLabel,
                    onClick = remember(model, entry, nav, deletedNotice) {
                        { deleteAction(model, entry, nav, deletedNotice) }
                    },
                )
            }
        }
    }
}

// Date and time row of the diary entry, followed by the "why the time" hint.
@Composable
private fun diaryEntryTimeRow(
    showWhy: MutableState<Boolean>,
    localDate: LocalDate,
    selectedDateState: MutableState<Long>,
    timeTextState: MutableState<String>,
    context: Context,
) {
    // Date field, time chip and clear button sit in one row, 8 dp apart.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val dateLabel = stringResource(R.string.diary_date)
        // A null date from the picker is ignored by onDiaryDateSelected, keeping the previous day.
        DateField(
            label = dateLabel,
            date = localDate,
            onChange = remember(selectedDateState) { { date: LocalDate? -> onDiaryDateSelected(selectedDateState, date) } },
            modifier = Modifier,
            false,
            false,
        )

        val timeLabel = stringResource(R.string.diary_time)
        // The dialog opens at the current time, not at the time already entered, and uses the
        // 24-hour style. Worked case: picking 9 and 5 stores "09:05".
        val openTimePicker = remember(timeTextState, context) {
            {
                val now = LocalTime.now()
                TimePickerDialog(
                    context,
                    { _, hour, minute -> timeTextState.value = "%02d:%02d".format(hour, minute) },
                    now.hour,
                    now.minute,
                    true,
                ).show()
            }
        }
        // The description reads the label alone when no time is set, or the label then the time,
        // e.g. "Time 14:30", when one is.
        val timeSemanticsLabel: SemanticsPropertyReceiver.() -> Unit = remember(timeLabel, timeTextState) {
            {
                contentDescription =
                    if (timeTextState.value.isBlank()) timeLabel else "$timeLabel ${timeTextState.value}"
            }
        }

        Box(
            modifier = Modifier
                .clickable(role = Role.Button, onClick = openTimePicker)
                .semantics(properties = timeSemanticsLabel)
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With no time set, a pill prompting to choose a time stands in for the value.
            if (timeTextState.value.isBlank()) {
                Text(
                    text = stringResource(R.string.diary_choose_time),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(axessPaper)
                        .border(axessBorderWidth, axessInk, CircleShape)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = axessInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text(
                    text = timeTextState.value,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x1F767680))
                        .padding(horizontal = 11.dp, vertical = 6.dp),
                    color = Color.Black,
                    fontSize = 16.sp,
                )
            }
        }
        // The clear button appears only when a time is set; clearing stores an empty string, which
        // is saved as the entry's timeOfDay.
        if (timeTextState.value.isNotBlank()) {
            val removeTimeLabel = stringResource(R.string.diary_remove_time)
            val closeAction = remember(timeTextState) { { timeTextState.value = "" } }
            val clearSemantics: SemanticsPropertyReceiver.() -> Unit = remember(removeTimeLabel) {
                { contentDescription = removeTimeLabel }
            }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(role = Role.Button, onClick = closeAction)
                    .semantics(properties = clearSemantics),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Cancel,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = axessMutedInk,
                )
            }
        }
    }
    // Tapping the row flips showWhy, opening or closing the explanation below.
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .clickable(role = Role.Button, onClick = remember(showWhy) { { showWhy.value = !showWhy.value } })
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = axessInk)
        Text(
            stringResource(R.string.diary_why_time),
            modifier = Modifier.padding(start = 6.dp),
            color = axessInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The explanation box shows only while showWhy is true.
    if (showWhy.value) InfoBox(stringResource(R.string.diary_why_time_answer))
}

/**
 * Stores the picked day as an epoch day; null leaves the current value in place.
 */
private fun onDiaryDateSelected(diaryDate: MutableState<Long>, date: LocalDate?) {
    if (date != null) {
        diaryDate.value = date.toEpochDay()
    }
}

// Opens a 24-hour picker starting at the entered time, or now if it cannot be parsed.
private fun showDiaryTimePicker(context: Context, time: MutableState<String>) {
    val initial = runCatching { LocalTime.parse(time.value) }.getOrDefault(LocalTime.now())
    TimePickerDialog(
        context,
        { _, hour, minute -> time.value = String.format("%02d:%02d", hour, minute) },
        initial.hour,
        initial.minute,
        true,
    ).show()
}

private fun SemanticsPropertyReceiver.diaryTimeSemantics(label: String, time: MutableState<String>) {
    contentDescription = "$label, ${time.value.ifBlank { "" }}"
}

private fun clearDiaryTime(time: MutableState<String>) {
    time.value = ""
}

private fun SemanticsPropertyReceiver.labelSemantics(label: String) {
    contentDescription = label
}

private fun toggleFlag(flag: MutableState<Boolean>) {
    flag.value = !flag.value
}

/**
 * Name field with quick-pick chips of known partners, offered only when adding. Tapping a chip
 * sets the name, marks the partner as not new, and copies the both-tested answer and unit from an
 * earlier entry with that partner.
 */
@Composable
private fun DiaryPartnerField(
    partnerName: MutableState<String>,
    partnerOptions: List<String>,
    editingEntry: SexDiaryEntry?,
    newPartner: MutableState<Boolean>,
    data: AxessTracking,
    testedTogether: MutableState<Boolean?>,
    unit: MutableState<String?>,
) {
    // Free text is stored as typed; normalizedPartnerName is applied only when comparing names.
    OutlinedTextField(
        value = partnerName.value,
        onValueChange = { partnerName.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.diary_nickname_hint)) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = axessInk,
            unfocusedBorderColor = axessInk,
        ),
    )
    // When editing, no chips are shown, so an edit cannot swap the partner through a chip.
    if (partnerOptions.isNotEmpty() && editingEntry == null) {
        ChipRow(modifier = Modifier.padding(top = 8.dp)) {
            // A chip shows as selected when the typed name normalizes to the same value, so a
            // difference that normalization removes still matches.
            partnerOptions.forEach { name ->
                AxessKitChip(
                    label = name,
                    selected = normalizedPartnerName(partnerName.value) == normalizedPartnerName(name),
                    onClick = {
                        partnerName.value = name
                        newPartner.value = false
                        // Prefill from the latest known entry with this partner.
                        data.diary
                            .filter {
                                // Only earlier entries with a known partner and an answered
                                // both-tested question count; among them the highest id wins,
                                // which for ids made from creation millis is the last one created.
                                normalizedPartnerName(it.partnerName) == normalizedPartnerName(name) &&
                                    !it.newPartner &&
                                    it.testedSinceTogether != null
                            }
                            .maxByOrNull { entry -> entry.id }
                            ?.let { latest ->
                                testedTogether.value = latest.testedSinceTogether
                                // A null unit on that entry clears any unit already picked in the
                                // form.
                                unit.value = latest.relationshipUnit?.name
                            }
                    },
                    role = Role.RadioButton,
                )
            }
        }
    }
}

/**
 * Yes/no chips for a new partner. "Yes" also clears the both-tested answer; "no" leaves the other
 * fields as they are. A note is shown while "yes" is selected.
 */
@Composable
private fun DiaryNewNoteChoice(newPartner: MutableState<Boolean>, testedTogether: MutableState<Boolean?>) {
    // The two chips act as a radio pair; exactly one is selected, since the state is a plain
    // Boolean.
    ChipRow {
        AxessKitChip(
            label = stringResource(R.string.diary_new_yes),
            selected = newPartner.value,
            onClick = {
                newPartner.value = true
                testedTogether.value = null
            },
            role = Role.RadioButton,
        )
        AxessKitChip(
            label = stringResource(R.string.diary_new_no),
            selected = !newPartner.value,
            onClick = { newPartner.value = false },
            role = Role.RadioButton,
        )
    }
    if (newPartner.value) {
        BodyText(
            stringResource(R.string.diary_new_note),
            modifier = Modifier.padding(top = 8.dp),
            size = 14,
        )
    }
}

/**
 * One chip per unit in weeks, months, years order; tapping stores the unit name, and a picked unit
 * cannot be cleared back to unanswered here.
 */
@Composable
private fun DiaryUnitChoice(unit: MutableState<String?>) {
    ChipRow {
        listOf(
            RelationshipUnit.WEEKS to R.string.diary_weeks,
            RelationshipUnit.MONTHS to R.string.diary_months,
            RelationshipUnit.YEARS to R.string.diary_years,
        ).forEach { (item, label) ->
            AxessKitChip(
                label = stringResource(label),
                selected = unit.value == item.name,
                onClick = { selectUnit(item, unit) },
                role = Role.RadioButton,
            )
        }
    }
}

/**
 * Yes/no chips for a nullable answer, with null meaning neither is selected.
 */
@Composable
private fun diaryChoiceSection(nav: AxessNav, state: MutableState<Boolean?>) {
    ChipRow {
        AxessKitChip(
            stringResource(R.string.track_yes),
            diaryChoice(state) == true,
            onClick = { setDiaryChoice(state, true) },
            role = Role.RadioButton,
        )
        AxessKitChip(
            stringResource(R.string.track_no),
            diaryChoice(state) == false,
            onClick = { setDiaryChoice(state, false) },
            role = Role.RadioButton,
        )
    }
    // The kit link is only offered once "no" has been picked, not while unanswered.
    if (diaryChoice(state) == false) {
        // The kit link appears only after "no" is picked.
        LinkText(stringResource(R.string.action_order_kit)) { nav.act("kit") }
    }
}

/**
 * Yes/no chips for condom use. Picking "no" opens a tinted box with HIV/PEP advice and, unless
 * hideEmergency is set, emergency-contraception text and an article link.
 */
@Composable
private fun emergencyAndPepSection(
    state: MutableState<Boolean>,
    hideEmergency: Boolean,
    nav: AxessNav,
) {
    ChipRow {
        AxessKitChip(
            stringResource(R.string.track_yes),
            diaryFlag(state),
            onClick = { setDiaryFlag(state, true) },
            role = Role.RadioButton,
        )
        AxessKitChip(
            stringResource(R.string.track_no),
            !diaryFlag(state),
            onClick = { setDiaryFlag(state, false) },
            role = Role.RadioButton,
        )
    }
    if (!diaryFlag(state)) {
        Column(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(axessLilacTone)
                .padding(12.dp),
        ) {
            // rememberContent supplies the emergency text and article that the pregnancy line and
            // link below use.
            val content = rememberContent()
            if (!hideEmergency) {
                BodyText(stringResource(R.string.worried_pregnancy, content.emergency.text), size = 14)
                LinkText(stringResource(R.string.read_about_ec)) {
                    nav.openArticle(content.emergency.article)
                }
            }
            BodyText(stringResource(R.string.worried_hiv), size = 14)
            // The PEP link goes through nav.act with the "pep" key.
            LinkText(stringResource(R.string.action_about_pep)) { nav.act("pep") }
        }
    }
}

/**
 * Multi-line notes field, at least 72 dp tall, writing every edit straight into the notes state.
 */
@Composable
private fun diaryNoteField(state: MutableState<String>) {
    OutlinedTextField(
        value = diaryText(state),
        onValueChange = { updateDiaryText(state, it) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = axessInk,
            unfocusedBorderColor = axessInk,
        ),
    )
}

// Stores the picked unit's name in the text state.
private fun selectUnit(unit: RelationshipUnit, state: MutableState<String?>) {
    setDiaryText(state, unit.name)
}

private fun diaryChoice(state: MutableState<Boolean?>): Boolean? = state.value

private fun setDiaryChoice(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun diaryFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDiaryFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun diaryText(state: MutableState<String>): String = state.value

private fun updateDiaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDiaryText(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * Labelled block: the label is marked as a heading for accessibility, with the content below it.
 */
@Composable
private fun Field(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = axessInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(bottom = 8.dp).semantics { heading() })
        content()
    }
}

/**
 * Tinted, rounded text box used for the "why the time" answer.
 */
@Composable
private fun InfoBox(text: String) {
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
        // Missing parts are dropped by listOfNotNull. Worked case: a clinic blood test gives the
        // date, the lowercased clinic label and the lowercased blood label joined by " · "; a test
        // with only a date gives just the date. Any place other than CLINIC uses the home label.
        stringResource(
            when (it) {
                StiTestType.SWAB -> R.string.test_type_swab
                StiTestType.BLOOD -> R.string.test_type_blood
                // BOTH has its own one-line label, separate from the chip label used in
                // TypeChoices.
                StiTestType.BOTH -> R.string.test_type_both_line
            },
        ).lowercase()
    },
).joinToString(" · ")

/** Last STI test card: the saved test and when the next is due, with an editor to record it. */
@Composable
fun LastTestCard(modifier: Modifier = Modifier) {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val tracking by model.tracking.collectAsStateWithLifecycle()
    // Null both while tracking loads and when no test is saved; in both cases the card shows the
    // empty text.
    val saved: LastStiTest? = tracking?.lastTest
    // The editor fields are keyed on saved, so a new saved test refills them.
    val editing = remember { editingState() }
    val dateState = remember(saved) { testDateState(saved) }
    val placeState = remember(saved) { testPlaceState(saved) }
    val kindState = remember(saved) { testKindState(saved) }
    val today = LocalDate.now()
    val savedMessage = stringResource(R.string.track_saved)
    AxessPressCard(modifier, tone = AxessTone.LILAC) {
        LastTestCardContent(saved, today, editing, dateState, placeState, kindState, nav, model, savedMessage)
    }
}

// Initial values of the remembered edit state of the last STI test card.
internal fun editingState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * With no saved test, the editor date starts at today.
 */
internal fun testDateState(test: LastStiTest?): MutableState<Long> =
    mutableStateOf(test?.epochDay ?: LocalDate.now().toEpochDay())

/**
 * Held as the enum name so saveLastTest can turn it back with StiTestPlace.valueOf.
 */
internal fun testPlaceState(test: LastStiTest?): MutableState<String?> = mutableStateOf(test?.where?.name)

internal fun testKindState(test: LastStiTest?): MutableState<String?> = mutableStateOf(test?.type?.name)

// Body of the last STI test card: shows the last test, or edits it while [editing] is set.
@Suppress("MagicNumber")
@Composable
internal fun ColumnScope.LastTestCardContent(
    test: LastStiTest?,
    today: LocalDate,
    editing: MutableState<Boolean>,
    dateState: MutableState<Long>,
    placeState: MutableState<String?>,
    kindState: MutableState<String?>,
    nav: AxessNav,
    vm: AxessTrackingViewModel,
    savedMessage: String,
) {
    CardTitle(stringResource(R.string.test_title))
    // View mode shows the saved test or the empty text, then the action chips; edit mode shows the
    // editor.
    if (!editing.value) {
        if (test != null) {
            BodyText(
                lastTestLine(test),
                modifier = Modifier.padding(top = 4.dp),
                bold = true,
            )
            // The next test is due 90 days after this one (LastStiTest.isDue).
            BodyText(
                "Next test due: ${ukDate(test.date.plusDays(90))}",
                modifier = Modifier.padding(top = 4.dp),
                size = 14,
            )
            // isDue decides both this warning and whether the order-kit chip appears below.
            if (test.isDue(today)) {
                BodyText(
                    stringResource(R.string.test_over_3_months),
                    size = 14,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        } else {
            BodyText(
                stringResource(R.string.test_empty),
                size = 14,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        ChipRow(modifier = Modifier.padding(top = 12.dp)) {
            // Opening the editor goes through applyLastTest, which refills the fields from the
            // saved test, so edits left by an earlier cancel are thrown away.
            AxessKitChip(
                stringResource(if (test != null) R.string.track_change else R.string.test_add),
                selected = false,
                onClick =
                    remember(dateState, test, today, placeState, kindState, editing) {
                        { applyLastTest(test, today, dateState, placeState, kindState, editing) }
                    },
                role = Role.Button,
            )
            // The order-kit chip appears only for a saved test that is due.
            if (test != null && test.isDue(today)) {
                AxessKitChip(
                    stringResource(R.string.action_order_kit),
                    selected = false,
                    onClick = remember(nav) { { openKit(nav) } },
                    role = Role.Button,
                )
            }
        }
    } else {
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // allowFuture is false so the picker holds back future days; the save button checks
            // the date again below.
            DateField(
                label = stringResource(R.string.diary_when),
                date = LocalDate.ofEpochDay(readEpochDay(dateState)),
                onChange = remember(dateState) { { date: LocalDate? -> setEpochDayIfPresent(dateState, date) } },
                allowFuture = false,
            )
            // Place and type chips can each be tapped again to clear, leaving that part out of the
            // summary line.
            Field(stringResource(R.string.test_where)) {
                WhereChipRow(
                    place = placeState,
                )
            }
            Field(stringResource(R.string.test_kind)) {
                TypeChipRow(
                    type = kindState,
                )
            }
            AxessPrimaryCta(
                text = stringResource(R.string.track_save),
                onClick =
                    remember(vm, dateState, placeState, kindState, editing, nav, savedMessage) {
                        { saveLastTest(vm, nav, savedMessage, dateState, placeState, kindState, editing) }
                    },
                // A test date can't lie in the future.
                enabled = !LocalDate.ofEpochDay(readEpochDay(dateState)).isAfter(today),
            )
            BodyText(
                "Keep this updated so Axess can remind you when a test is due. Axess never takes or stores a diagnosis.",
                size = 13,
                color = axessMutedInk,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only hides the editor; the typed values stay in the states until
                // applyLastTest refills them.
                LinkText(
                    stringResource(R.string.track_cancel),
                    onClick = remember(editing) { { hideLastTestEditor(editing) } },
                )
                // Removing is offered only when a test is saved, and it clears the saved test at
                // once without confirmation.
                if (test != null) {
                    LinkText(
                        stringResource(R.string.test_remove),
                        onClick = remember(vm, editing) { { clearLastTest(vm, editing) } },
                    )
                }
            }
        }
    }
}

// Pre-fills the editor from the saved test (or today when there is none) and shows it.
internal fun applyLastTest(
    test: LastStiTest?,
    today: LocalDate,
    date: MutableState<Long>,
    place: MutableState<String?>,
    type: MutableState<String?>,
    editorVisible: MutableState<Boolean>,
) {
    // Worked case: with no saved test, the date becomes today and the place and type are cleared,
    // so stale choices are not carried over.
    writeEpochDay(date, (test?.epochDay ?: today.toEpochDay()))
    writePlaceName(place, test?.where?.name)
    writeTypeName(type, test?.type?.name)
    setEditorVisible(editorVisible, true)
}

/**
 * Sends the "kit" action, the same one the diary's order-kit buttons use.
 */
internal fun openKit(nav: AxessNav) {
    nav.act("kit")
}

/**
 * Row wrapper so the place chips wrap and space like the other chip groups.
 */
@Composable
internal fun WhereChipRow(place: MutableState<String?>) {
    ChipRow {
        WhereChoices(place)
    }
}

/**
 * A null date from the picker keeps the current day.
 */
internal fun setEpochDayIfPresent(date: MutableState<Long>, parsed: LocalDate?) {
    if (parsed != null) writeEpochDay(date, parsed.toEpochDay())
}

/**
 * Place chips for clinic and home kit, in that order; tapping the selected chip clears the choice.
 */
@Composable
internal fun WhereChoices(place: MutableState<String?>) {
    val choices = listOf(
        StiTestPlace.CLINIC to R.string.test_where_clinic,
        StiTestPlace.HOME_KIT to R.string.test_where_home,
    )
    choices.forEach { (value, labelRes) ->
        val selected = readPlaceName(place) == value.name
        AxessKitChip(
            label = stringResource(labelRes),
            selected = selected,
            onClick = remember(place, value) {
                {
                    // Worked case: with CLINIC selected, tapping clinic sets null and tapping home
                    // kit sets HOME_KIT.
                    writePlaceName(place, if (readPlaceName(place) == value.name) null else value.name)
                }
            },
            role = Role.RadioButton,
        )
    }
}

/**
 * Row wrapper for the test type chips.
 */
@Composable
internal fun TypeChipRow(type: MutableState<String?>) {
    ChipRow {
        TypeChoices(type)
    }
}

/**
 * Type chips in blood, swab, both order; as with place, tapping the selected chip clears it.
 */
@Composable
internal fun TypeChoices(type: MutableState<String?>) {
    val choices = listOf(
        StiTestType.BLOOD to R.string.test_type_blood,
        StiTestType.SWAB to R.string.test_type_swab,
        StiTestType.BOTH to R.string.test_type_both,
    )
    choices.forEach { (value, labelRes) ->
        val selected = readTypeName(type) == value.name
        AxessKitChip(
            label = stringResource(labelRes),
            selected = selected,
            onClick = remember(type, value) {
                {
                    // The toggle reads the state when clicked, so a double tap selects and then
                    // clears.
                    writeTypeName(type, if (readTypeName(type) == value.name) null else value.name)
                }
            },
            role = Role.RadioButton,
        )
    }
}

/**
 * Builds a LastStiTest from the editor states, stores it through the model, closes the editor and
 * shows the saved toast. Place and type names go back through valueOf and become null when
 * unanswered.
 */
internal fun saveLastTest(
    model: AxessTrackingViewModel,
    nav: AxessNav,
    savedMsg: String,
    date: MutableState<Long>,
    place: MutableState<String?>,
    type: MutableState<String?>,
    editorVisible: MutableState<Boolean>,
) {
    val saved = LastStiTest(
        epochDay = readEpochDay(date),
        where = readPlaceName(place)?.let(StiTestPlace::valueOf),
        type = readTypeName(type)?.let(StiTestType::valueOf),
    )
    // No failure callback is passed, so the editor closes and the toast shows once this call
    // returns.
    model.setLastTest(saved)
    setEditorVisible(editorVisible, false)
    nav.toast(savedMsg)
}

/**
 * Closes the editor without touching the saved test or the field states.
 */
internal fun hideLastTestEditor(editorVisible: MutableState<Boolean>) {
    setEditorVisible(editorVisible, false)
}

/**
 * Stores a null last test through the model and closes the editor; the card then shows the empty
 * text.
 */
internal fun clearLastTest(
    model: AxessTrackingViewModel,
    editorVisible: MutableState<Boolean>,
) {
    model.setLastTest(null)
    setEditorVisible(editorVisible, false)
}

private fun readDiaryTracking(state: State<AxessTracking>): AxessTracking = state.value

private fun readReminderState(state: State<DiaryReminderState>): DiaryReminderState = state.value

private fun readEntryTracking(state: State<AxessTracking>): AxessTracking = state.value

private fun setEntryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEntryNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEntrySymptoms(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEntryFlag(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun setEntryMood(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setEntryDetail(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readLastTestTracking(state: State<AxessTracking>): AxessTracking = state.value

/**
 * Used by the place chips and applyLastTest to set or clear the place name.
 */
private fun writePlaceName(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun writeTypeName(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Reads and writes the editor's test date as an epoch day, the form LastStiTest takes.
 */
private fun readEpochDay(state: MutableState<Long>): Long = state.value

private fun writeEpochDay(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readPlaceName(state: MutableState<String?>): String? = state.value

private fun readTypeName(state: MutableState<String?>): String? = state.value

/**
 * Switches the last-test card between view mode and the editor.
 */
private fun setEditorVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}
