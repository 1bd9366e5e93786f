/*
 * Shows a form for recording one day's prep entry once the saved logs have loaded, with plain text
 * until then. A requested day outside the editable range gets a separate list from lazyContent.
 * Otherwise each form field lives in remembered Compose state, which is refilled from the logs
 * whenever the edited day changes. All of that state, together with time bounds kept current by a
 * once-a-minute tick, goes to planContent, which builds the list items.
 */
package com.welrarix.axess.feature.track

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.core.data.PrepReminderPlanItem
import com.welrarix.axess.core.data.PrepStatus
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessCard
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrivateNote
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessSegmented
import com.welrarix.axess.designsystem.AxessStreakBar
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.HeadlineSize
import com.welrarix.axess.designsystem.LocalTabBarInset
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessPurpleLight
import com.welrarix.axess.ui.theme.axessTextPrimary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

private val prepDateFormat = DateTimeFormatter.ofPattern("EEE d MMM yyyy")
/**
 * Internal so other files in the module can share it; the pattern uses a 24-hour clock and the
 * default locale's month names.
 */
internal val prepTimeFormat = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")

@Composable
fun PrepTrackerScreen(viewModel: PrepTrackerViewModel, initialEpochDay: Long? = null) {
  // Keyed on the view model, so it runs again only if a different instance is passed.
  LaunchedEffect(viewModel) { viewModel.saveFeedback.formChanged() }
  val editableLogs by viewModel.editableLogs.collectAsStateWithLifecycle()
  // A null list means the logs are not loaded yet; returning the Text call's Unit ends composition
  // here, so nothing below runs until a list arrives.
  val logs = editableLogs ?: return Text("Loading saved entries…", modifier = Modifier.padding(16.dp))
  // A requested day outside the editable range gets its own screen instead of the form.
  if (initialEpochDay != null && initialEpochDay !in PrepPolicy.earliestDay..LocalDate.now().toEpochDay()) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // The scope is passed explicitly so lazyContent can add items to this column.
      lazyContent(logs, initialEpochDay, this)
    }
    return
  }
  val message by viewModel.message.collectAsStateWithLifecycle()

  val chosenMode by viewModel.chosenMode.collectAsStateWithLifecycle()
  // An explicit choice wins; otherwise the entry with the latest recordedAt decides, and entries
  // without one rank lowest. If every recordedAt is null, maxByOrNull returns the first log, and
  // an empty list falls back to DAILY.
  val planned = chosenMode ?: logs.maxByOrNull { it.recordedAt ?: Long.MIN_VALUE }?.regimen ?: PrepRegimen.DAILY

  val context = LocalContext.current
  val nav = LocalAxessNav.current
  val savedMessage = stringResource(R.string.track_saved)

  // Saveable, unlike the other remembered values, so it survives configuration changes.
  val moreOptionsExpanded = rememberSaveable { mutableStateOf(false) }
  val askNotificationPermission = rememberAskNotificationPermission()

  // Ticks once a minute so time-dependent values stay current.
  val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
  // Keyed on the logs, so a saved log restarts the loop at once and status and plan count it
  // (its times would lie after a stale tick); cancelled when the screen leaves composition.
  LaunchedEffect(logs) { while (true) { nowMs.longValue = System.currentTimeMillis(); delay(60_000) } }

  val zone = ZoneId.systemDefault()

  // Day being edited, kept within the editable range.
  val day = remember { mutableLongStateOf((initialEpochDay ?: LocalDate.now().toEpochDay()).coerceIn(PrepPolicy.earliestDay, LocalDate.now().toEpochDay())) }

  // Uses the local zone's start of day, so days with a DST shift still get the right bounds. For
  // today, initDayEnd is the latest tick; for a past day it is midnight minus one millisecond.
  val initDayMs = LocalDate.ofEpochDay(day.longValue).atStartOfDay(zone).toInstant().toEpochMilli()
  // End of the edited day, but never later than now.
  val initDayEnd = minOf(nowMs.longValue, LocalDate.ofEpochDay(day.longValue).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1)
  // These initial values are placeholders that the effect below overwrites. Because remember has
  // no keys, the fields outlast day changes and only that effect resets them.
  val regimen = remember { mutableStateOf(PrepRegimen.DAILY) }
  val taken = remember { mutableStateOf(false) }
  val takenAt = remember { mutableLongStateOf(nowMs.longValue) }
  val missed = remember { mutableIntStateOf(0) }
  val manyMissed = remember { mutableStateOf(false) }
  val restartDaily = remember { mutableStateOf(false) }
  val correcting = remember { mutableStateOf(false) }
  val loading = remember { mutableStateOf(false) }
  val loadingAt = remember { mutableLongStateOf(nowMs.longValue) }
  val lastSex = remember { mutableStateOf(false) }
  val lastSexAt = remember { mutableLongStateOf(nowMs.longValue) }
  val rem = remember { mutableStateOf(false) }
  // 540 minutes is 9 × 60, the same 09:00 default used when a saved entry has no reminder time.
  val remMin = remember { mutableIntStateOf(540) }

  // Selecting a day loads that day's saved entry. Loading dose and last sex carry over from the
  // latest entry up to that day; reminder settings come from the most recently recorded entry.
  LaunchedEffect(day.longValue) {
    // The effect is keyed only on the day, so new logs arriving for the same day do not refill the
    // form.
    val sel = logs.firstOrNull { it.epochDay == day.longValue }
    val basis = logs.filter { it.epochDay <= day.longValue }.maxByOrNull { it.epochDay }
    // Entries without recordedAt are ranked by the start of their day instead.
    val newest = logs.maxByOrNull { it.recordedAt ?: LocalDate.ofEpochDay(it.epochDay).atStartOfDay(zone).toInstant().toEpochMilli() }
    regimen.value = sel?.regimen ?: planned
    taken.value = sel?.takenToday ?: false
    // With no saved entry, the dose time defaults to the day's end as captured when the effect
    // started.
    takenAt.longValue = sel?.doseTakenAt ?: initDayEnd
    missed.intValue = sel?.missedDosesLast7 ?: 0
    manyMissed.value = sel?.manyDosesMissed ?: false
    restartDaily.value = false
    correcting.value = false
    loading.value = basis?.loadingDoseAt != null
    loadingAt.longValue = basis?.loadingDoseAt ?: initDayEnd
    lastSex.value = basis?.lastSexAt != null
    lastSexAt.longValue = basis?.lastSexAt ?: initDayEnd
    rem.value = newest?.remindersEnabled ?: false
    // Clamped to 0..1439 so the value always names a minute within one day.
    remMin.intValue = (newest?.reminderMinuteOfDay ?: (9 * 60)).coerceIn(0, (24 * 60) - 1)
  }

  // Recomputed on every recomposition using the current tick.
  val reminderPlan = PrepPolicy.reminderPlan(logs, nowMs.longValue, zone)
  // The preference is read again only when the minute tick or the reminder toggle changes.
  val notificationsOn = remember(nowMs.longValue, rem.value) { NotificationPreferences.isEnabled(context, Reminder.PREP.id) }

  val inset = LocalTabBarInset.current
  LazyColumn(
    modifier = Modifier
      .fillMaxSize()
      .background(axessPaper),
    contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 40.dp + inset),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // State holders are passed rather than their values, so planContent can both read and write
    // the form fields.
    planContent(
      planned = planned,
      logs = logs,
      viewModel = viewModel,
      regimen = regimen,
      zone = zone,
      nav = nav,
      savedMessage = savedMessage,
      nowMs = nowMs,
      moreOptionsExpanded = moreOptionsExpanded,
      dayStart = initDayMs,
      dayEnd = initDayEnd,
      notificationsOn = notificationsOn,
      askNotificationPermission = askNotificationPermission,
      day = day,
      taken = taken,
      takenAt = takenAt,
      missed = missed,
      manyMissed = manyMissed,
      restartDaily = restartDaily,
      loading = loading,
      loadingAt = loadingAt,
      lastSex = lastSex,
      lastSexAt = lastSexAt,
      correcting = correcting,
      rem = rem,
      remMin = remMin,
      message = message,
      reminderPlan = reminderPlan,
    )
  }
}

/**
 * The items of the tracker: header, regimen picker, the card of the [planned] regimen, the
 * missed-pill, stopping and booking notes, then "More options" ([moreOptionsExpanded] holds
 * whether it is open; saveable, so it survives configuration changes) with the log form and the saved
 * reminder plan, the history, the education card, the guide link and the source note. The form
 * holders from [day] to [remMin] are the screen's; [dayStart]..[dayEnd] bounds the edited day's
 * dose time.
 */
internal fun LazyListScope.planContent(
    planned: PrepRegimen,
    logs: List<PrepDoseLog>,
    viewModel: PrepTrackerViewModel,
    regimen: MutableState<PrepRegimen>,
    zone: ZoneId,
    nav: AxessNav,
    savedMessage: String,
    nowMs: MutableLongState,
    moreOptionsExpanded: MutableState<Boolean>,
    dayStart: Long,
    dayEnd: Long,
    notificationsOn: Boolean,
    askNotificationPermission: () -> Unit,
    day: MutableLongState,
    taken: MutableState<Boolean>,
    takenAt: MutableLongState,
    missed: MutableIntState,
    manyMissed: MutableState<Boolean>,
    restartDaily: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    loadingAt: MutableLongState,
    lastSex: MutableState<Boolean>,
    lastSexAt: MutableLongState,
    correcting: MutableState<Boolean>,
    rem: MutableState<Boolean>,
    remMin: MutableIntState,
    message: String?,
    reminderPlan: List<PrepReminderPlanItem>,
) {
    item {
        PrepHeader()
    }
    item {
        PrepModePicker(planned) { mode ->
            viewModel.setMode(mode)
            regimen.value = mode
        }
    }
    if (planned == PrepRegimen.DAILY) {
        item {
            val today = Instant.ofEpochMilli(nowMs.longValue).atZone(zone).toLocalDate()
            PrepTodayCard(statusFor(logs, zone, nowMs, PrepRegimen.DAILY), logs, today) {
                viewModel.quickLogToday { nav.toast(savedMessage) }
            }
        }
    } else {
        item { prepEventItem(logs, viewModel, regimen, zone, nowMs, moreOptionsExpanded) }
    }
    /*
     * Column stacks the section title above the two bullet lines of missed-pill guidance.
     */
    item {
        Column {
            AxessSection("Missed a pill?")
            AxessBullets(
                listOf(
                    "Take it as soon as you remember.",
                    "Missed more than 1 day? You may not be protected. Contact us."
                )
            )
        }
    }
    /*
     * All text here is fixed, so changing the wording means editing these strings, not any state.
     */
    item {
        Column {
            AxessSection("Stopping PrEP?")
            BodyText("Talk to us first. How to stop safely depends on the kind of sex you have.")
        }
    }
    item { bookFaceToFaceItem(nav) }
    item { moreOptionsItem(moreOptionsExpanded) }
    if (moreOptionsExpanded.value) {
        item {
            AxessCard {
                PrepLogSection(
                    model = viewModel,
                    dayStart = dayStart,
                    dayEnd = dayEnd,
                    rows = logs,
                    remindersEnabled = notificationsOn,
                    askNotificationPermission = askNotificationPermission,
                    selectedDayState = day,
                    regimenState = regimen,
                    takenState = taken,
                    actualDoseTimeState = takenAt,
                    missedDosesState = missed,
                    missedManyDaysState = manyMissed,
                    restartContinuationState = restartDaily,
                    loadingDoseTakenState = loading,
                    actualLoadingDoseTimeState = loadingAt,
                    sexHappenedState = lastSex,
                    mostRecentSexAtState = lastSexAt,
                    correctSavedEventState = correcting,
                    reminderEnabledState = rem,
                    reminderMinutesState = remMin,
                    message = message,
                )
            }
        }
        item { ReminderPlanSection(notificationsOn, reminderPlan, zone) }
    }
    item { AxessSection("History") }
    if (logs.isEmpty()) {
        /*
         * Placeholder for an empty history; an alpha of 0.6 dims the primary text color instead of
         * adding a separate theme color.
         */
        item {
            Text(
                "No PrEP logs yet.",
                color = axessTextPrimary.copy(alpha = 0.6f),
                fontSize = 14.sp
            )
        }
    } else {
        item {
            historyItem(
                model = viewModel,
                horizonStart = PrepPolicy.earliestDay,
                horizonEnd = Instant.ofEpochMilli(nowMs.longValue).atZone(zone).toLocalDate().toEpochDay(),
                history = logs,
                showPrivateHistoryDetails = moreOptionsExpanded.value,
                onExpandDetails = { moreOptionsExpanded.value = true },
                nowMillis = nowMs,
                takenState = taken,
                regimenState = regimen,
                actualDoseTimeState = takenAt,
                missedDosesState = missed,
                missedManyDaysState = manyMissed,
                restartContinuationState = restartDaily,
                loadingDoseTakenState = loading,
                actualLoadingDoseTimeState = loadingAt,
                sexHappenedState = lastSex,
                mostRecentSexAtState = lastSexAt,
                correctSavedEventState = correcting,
                reminderEnabledState = rem,
                reminderMinutesState = remMin,
                selectedDayState = day,
            )
        }
    }
    item {
        PrepEducationCard()
    }
    item {
        TrackerGuideLink("prep-guide")
    }
    item {
        SourceNote("Clinic: PrEP for woman (daily plan). On-demand PrEP left for the clinical team to confirm.")
    }
}

/**
 * The list for a requested day outside 2000-01-01..today: no form, only why, that day's saved
 * entries and a way back.
 */
internal fun lazyContent(logs: List<PrepDoseLog>, epochDay: Long, scope: LazyListScope) = with(scope) {
    item { PrepHeader() }
    item {
        AxessCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AxessSection(LocalDate.ofEpochDay(epochDay).format(prepDateFormat))
                BodyText(PrepPolicy.validationError(PrepDoseLog(epochDay), System.currentTimeMillis()).orEmpty())
                logs.filter { it.epochDay == epochDay }.forEach { log ->
                    Text("${log.regimen.label} \u00b7 ${if (log.takenToday) "tablet recorded" else "tablet not recorded"}", fontSize = 12.sp)
                }
            }
        }
    }
    item {
        val nav = LocalAxessNav.current
        // This arrow passes a null contentDescription; the text beside it names the row.
        Row(Modifier.clickable(role = Role.Button) { nav.back() }, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ChevronLeft, contentDescription = null, tint = axessPurple)
            Text("Back", color = axessPurple)
        }
    }
}

/** [PrepPolicy.status] over the logs of [regimen] alone, at the minute tick [nowMillis]. */
internal fun statusFor(history: List<PrepDoseLog>, zone: ZoneId, nowMillis: MutableLongState, regimen: PrepRegimen): PrepStatus =
    PrepPolicy.status(history.filter { it.regimen == regimen }, nowMillis.longValue, zone)

/** Whether a [PrepStatus.nextDue] time has passed. */
internal enum class PrepTense { PAST, FUTURE }

/**
 * When the next event-based continuation dose is due: the first continuation day without a
 * recorded dose, at the clock time of the last sex (the course ends at that time seven days on).
 * Null when there is no course or every dose is recorded.
 */
internal val PrepStatus.nextDue: Long?
    get() {
        val end = courseEnd ?: return null
        val next = continuation.firstOrNull { !it.taken } ?: return null
        return Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault())
            .minusDays((continuation.size - next.number).toLong()).toInstant().toEpochMilli()
    }

/** PAST once [nextDue] lies before now, else FUTURE. */
internal val PrepStatus.tense: PrepTense
    get() = if ((nextDue ?: Long.MAX_VALUE) < System.currentTimeMillis()) PrepTense.PAST else PrepTense.FUTURE

/*
 * Provides the items of a lazy list on the prep tracker screen. Each item is an extension on
 * LazyItemScope, so it can only be called from inside a lazy list item block. The caller owns the
 * state (the selected regimen, the current time and the more-options expansion flag), and these
 * functions read and write those holders so the whole list recomposes together. The event card and
 * the more-options row both write the same expansion flag, and the history item forwards its state
 * holders to prepHistoryContent unchanged.
 */
@Composable
internal fun LazyItemScope.prepEventItem(
    history: List<PrepDoseLog>,
    model: PrepTrackerViewModel,
    selectedRegimen: MutableState<PrepRegimen>,
    zone: ZoneId,
    nowMillis: MutableLongState,
    moreOptionsExpanded: MutableState<Boolean>,
) {
    // The status is always computed for EVENT_BASED, whatever regimen is currently selected.
    // statusFor gets the whole history and the time holder itself rather than a snapshot of its
    // value.
    val status =
        statusFor(history, zone, nowMillis, PrepRegimen.EVENT_BASED)
    // True if any log in the history was recorded under EVENT_BASED, and false for an empty
    // history. For example, two DAILY logs and one EVENT_BASED log give true.
    val hasEventLog = history.any { it.regimen == PrepRegimen.EVENT_BASED }
    PrepEventCard(status, hasEventLog) {
        // Switching to event-based marks the form as changed before the regimen is updated.
        if (selectedRegimen.value != PrepRegimen.EVENT_BASED) { model.saveFeedback.formChanged()
            // Because of the guard, repeated taps while already event-based neither call
            // formChanged again nor rewrite the regimen. The expansion below still runs on every
            // tap.
            selectedRegimen.value = PrepRegimen.EVENT_BASED
        }
        // The flag is set to true rather than toggled, so tapping the card never collapses an open
        // section. moreOptionsItem flips the same flag instead.
        moreOptionsExpanded.value = true
    }
}

@Composable
internal fun LazyItemScope.bookFaceToFaceItem(navigation: AxessNav) {
    Column {
        // Tapping the call-to-action passes the action string "book" to navigation.act.
        AxessCta(stringResource(R.string.action_book_face_to_face), {
            navigation.act("book")
        })
        // The private note sits 8dp below the call-to-action inside the same column.
        AxessPrivateNote(modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
internal fun LazyItemScope.moreOptionsItem(moreOptionsExpanded: MutableState<Boolean>) {
    // The whole row is one clickable with the Button role. Each click flips the shared flag, for
    // example false to true and then back to false.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(role = Role.Button) { moreOptionsExpanded.value = !moreOptionsExpanded.value }
                .semantics {
                    // This announces the expansion state to accessibility services. The icon at
                    // the end has a null content description, so this state and the row text carry
                    // the meaning.
                    stateDescription = if (moreOptionsExpanded.value) "Expanded" else "Collapsed"
                }
                .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "More options: dose times, reminders and history",
            modifier = Modifier.weight(1f),
            color = axessTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // The icon is chosen from the same flag: ExpandLess when the section is open and
        // ExpandMore when it is closed.
        Icon(
            imageVector =
                if (moreOptionsExpanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            contentDescription = null,
            tint = axessTextPrimary,
        )
    }
}

@Composable
internal fun LazyItemScope.historyItem(
    model: PrepTrackerViewModel,
    horizonStart: Long,
    horizonEnd: Long,
    history: List<PrepDoseLog>,
    showPrivateHistoryDetails: Boolean,
    onExpandDetails: () -> Unit,
    nowMillis: MutableLongState,
    takenState: MutableState<Boolean>,
    regimenState: MutableState<PrepRegimen>,
    actualDoseTimeState: MutableLongState,
    missedDosesState: MutableIntState,
    missedManyDaysState: MutableState<Boolean>,
    restartContinuationState: MutableState<Boolean>,
    loadingDoseTakenState: MutableState<Boolean>,
    actualLoadingDoseTimeState: MutableLongState,
    sexHappenedState: MutableState<Boolean>,
    mostRecentSexAtState: MutableLongState,
    correctSavedEventState: MutableState<Boolean>,
    reminderEnabledState: MutableState<Boolean>,
    reminderMinutesState: MutableIntState,
    selectedDayState: MutableLongState,
) {
    AxessCard {
        // Every argument is passed through by the same name and nothing is read or changed here.
        // Adding or removing a state holder means changing this signature and prepHistoryContent
        // together.
        prepHistoryContent(
            model = model,
            horizonStart = horizonStart,
            horizonEnd = horizonEnd,
            history = history,
            showPrivateHistoryDetails = showPrivateHistoryDetails,
            onExpandDetails = onExpandDetails,
            nowMillis = nowMillis,
            takenState = takenState,
            regimenState = regimenState,
            actualDoseTimeState = actualDoseTimeState,
            missedDosesState = missedDosesState,
            missedManyDaysState = missedManyDaysState,
            restartContinuationState = restartContinuationState,
            loadingDoseTakenState = loadingDoseTakenState,
            actualLoadingDoseTimeState = actualLoadingDoseTimeState,
            sexHappenedState = sexHappenedState,
            mostRecentSexAtState = mostRecentSexAtState,
            correctSavedEventState = correctSavedEventState,
            reminderEnabledState = reminderEnabledState,
            reminderMinutesState = reminderMinutesState,
            selectedDayState = selectedDayState,
        )
    }
}

/**
 * The saved logs from [horizonStart] to [horizonEnd] (epoch days), newest first, each with Edit
 * and Delete. While [showPrivateHistoryDetails] is off only a link to show them is drawn, which
 * calls [onExpandDetails]. Edit loads a log into the form holders ([takenState], [regimenState],
 * [actualDoseTimeState], [missedDosesState], [missedManyDaysState], [restartContinuationState],
 * [loadingDoseTakenState] at [actualLoadingDoseTimeState], [sexHappenedState] at
 * [mostRecentSexAtState], [correctSavedEventState], [reminderEnabledState] at minute
 * [reminderMinutesState]) and selects its day ([selectedDayState]); times a log lacks default to
 * the end of its day, never later than [nowMillis]. Delete removes the day's log.
 */
@Composable
internal fun prepHistoryContent(
    model: PrepTrackerViewModel,
    horizonStart: Long,
    horizonEnd: Long,
    history: List<PrepDoseLog>,
    showPrivateHistoryDetails: Boolean,
    onExpandDetails: () -> Unit,
    nowMillis: MutableLongState,
    takenState: MutableState<Boolean>,
    regimenState: MutableState<PrepRegimen>,
    actualDoseTimeState: MutableLongState,
    missedDosesState: MutableIntState,
    missedManyDaysState: MutableState<Boolean>,
    restartContinuationState: MutableState<Boolean>,
    loadingDoseTakenState: MutableState<Boolean>,
    actualLoadingDoseTimeState: MutableLongState,
    sexHappenedState: MutableState<Boolean>,
    mostRecentSexAtState: MutableLongState,
    correctSavedEventState: MutableState<Boolean>,
    reminderEnabledState: MutableState<Boolean>,
    reminderMinutesState: MutableIntState,
    selectedDayState: MutableLongState,
) {
    val rows = history.filter { it.epochDay in horizonStart..horizonEnd }.sortedByDescending { it.epochDay }
    if (!showPrivateHistoryDetails) {
        // This arrow passes a null contentDescription; the text beside it names the row.
        Row(Modifier.clickable(role = Role.Button, onClick = onExpandDetails), verticalAlignment = Alignment.CenterVertically) {
            Text("Show ${rows.size} saved logs", Modifier.weight(1f), color = axessPurple)
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = axessPurple)
        }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        rows.forEach { log ->
            PrepLogRow(
                log,
                onEdit = {
                    val end = minOf(nowMillis.longValue, LocalDate.ofEpochDay(log.epochDay).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1)
                    model.saveFeedback.formChanged()
                    selectedDayState.longValue = log.epochDay
                    regimenState.value = log.regimen
                    takenState.value = log.takenToday
                    actualDoseTimeState.longValue = log.doseTakenAt ?: end
                    missedDosesState.intValue = log.missedDosesLast7
                    missedManyDaysState.value = log.manyDosesMissed ?: false
                    restartContinuationState.value = false
                    loadingDoseTakenState.value = log.loadingDoseAt != null
                    actualLoadingDoseTimeState.longValue = log.loadingDoseAt ?: end
                    sexHappenedState.value = log.lastSexAt != null
                    mostRecentSexAtState.longValue = log.lastSexAt ?: end
                    correctSavedEventState.value = false
                    reminderEnabledState.value = log.remindersEnabled ?: reminderEnabledState.value
                    reminderMinutesState.intValue = log.reminderMinuteOfDay ?: reminderMinutesState.intValue
                },
                onDelete = { model.delete(log.epochDay) },
            )
        }
    }
}

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.ReminderPlanSection(
    remindersOn: Boolean,
    reminderPlan: List<PrepReminderPlanItem>,
    zoneId: ZoneId
) {
    AxessCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            AxessSection("Saved reminder plan")
            Text(
                text = if (remindersOn) {
                    stringResource(R.string.tracker_checkin_limitation)
                } else {
                    "PrEP notifications are off in Profile. Saving a preference does not enable that category."
                },
                fontSize = 12.sp
            )
            val nextReminders = reminderPlan
            // With an empty plan the placeholder is shown and the forEach below draws nothing.
            if (nextReminders.isEmpty()) {
                Text(
                    text = "No upcoming reminder dates prepared.",
                    fontSize = 12.sp
                )
            }
            // Each row shows the item's instant converted to zoneId and formatted with
            // prepTimeFormat, then a middle dot and the item body.
            nextReminders.forEach { item ->
                Text(
                    text = Instant.ofEpochMilli(item.epochMillis)
                        .atZone(zoneId)
                        .format(prepTimeFormat) + " \u00b7 " + item.body,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/*
 * Draws the PrEP tracking UI: a picker for the daily or event-based regimen, a daily card with a
 * streak bar and a button to log today's pill, and an event card that shows the next due dose and
 * a button to record a sex event. The cards read a PrepStatus and dose logs that the caller has
 * already computed. They only fire callbacks, so logging and status updates happen outside this
 * file. Epoch-millisecond times are shown in the device time zone using one shared formatter.
 */
@Composable
private fun PrepModePicker(mode: PrepRegimen, onPick: (PrepRegimen) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "How are you taking PrEP?",
            color = axessTextPrimary,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        // Three lists use the same order, DAILY then EVENT_BASED: one builds the labels, one finds
        // the selected index and one maps a tapped index back to a regimen. They must stay in
        // step. Any other mode gives indexOf -1.
        AxessSegmented(
            options =
            listOf(PrepRegimen.DAILY to "Every day", PrepRegimen.EVENT_BASED to "Around sex (event-based)")
                .map { it.second },
            selected = listOf(PrepRegimen.DAILY, PrepRegimen.EVENT_BASED).indexOf(mode),
            onSelect = { index -> onPick(listOf(PrepRegimen.DAILY, PrepRegimen.EVENT_BASED)[index]) },
        )
    }
}

@Composable
private fun PrepTodayCard(status: PrepStatus, logs: List<PrepDoseLog>, today: LocalDate, onTaken: () -> Unit) {
    // Passes the logs and today's epoch day to PrepPolicy.dailyRun. The run length it returns
    // drives the streak bar.
    val runDays = PrepPolicy.dailyRun(logs, today.toEpochDay())
    // A log for today's epoch day counts only if its takenToday flag is also set. A log for today
    // with the flag cleared still shows the button.
    val takenToday = logs.any { it.epochDay == today.toEpochDay() && it.takenToday }
    AxessPressCard(tone = AxessTone.LILAC) {
        Text(status.headline, color = axessTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        BodyText("You're protected after 7 days in a row.", Modifier.padding(top = 4.dp))
        // Capped at 7 to match the seven-day protection message. For example, a run of 12 draws as
        // 7.
        AxessStreakBar(runDays.coerceAtMost(7), Modifier.padding(top = 12.dp, bottom = 4.dp))
        status.advice.forEach { BodyText(it, Modifier.padding(top = 4.dp), size = 13) }
        // courseEnd is in epoch milliseconds. When it is null, no course-end line is drawn.
        status.courseEnd?.let { end ->
            val date = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()).format(prepTimeFormat)
            Text("Course end: $date", color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        }
        if (!takenToday) {
            AxessCta("I've taken today's pill", onTaken, modifier = Modifier.padding(top = 12.dp))
        } else {
            // No de-log button here; other days are changed from the calendar.
            BodyText(
                "Taken today. To add or change another day, tap that day on your calendar.",
                Modifier.padding(top = 8.dp),
                color = axessMutedInk,
            )
        }
    }
}

@Composable
private fun PrepEventCard(status: PrepStatus, saved: Boolean, onRecord: () -> Unit) {
    AxessPressCard(tone = AxessTone.LILAC) {
        PrepEventCardContent(saved, status, onRecord)
    }
}

/*
 * Compose building blocks for the PrEP tracker: the event-based dosing card body, an education
 * card and a labelled switch row. The dosing card reads a PrepStatus and shows its headline,
 * streak, advice and course end only once entries exist, with fixed dosing guidance in every case.
 * Its record button passes control back to the caller through onRecordDose. Times are rendered
 * with the shared prepTimeFormat in the device time zone.
 */
@Composable
private fun ColumnScope.PrepEventCardContent(hasEntries: Boolean, status: PrepStatus, onRecordDose: () -> Unit) {
    // With no entries, the status headline is replaced by a fixed title, so a status that has no
    // data is never shown.
    Text(if (hasEntries) status.headline else "Around sex (event-based)", color = axessTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    // The same sentence is removed from status.advice below by exact string match, so any edit
    // here must be made to both copies or the rule will appear twice.
    BodyText("Take two tablets 2–24 hours before sex, then one tablet daily for seven days after the last sex.", Modifier.padding(top = 4.dp))
    BodyText("Taking 2 pills at the start is the right first dose for event-based PrEP. It isn't a double dose.", Modifier.padding(top = 4.dp), color = axessMutedInk)
    BodyText("Event-based PrEP isn't right for everyone. Check with your PrEP clinician before you use it.", Modifier.padding(top = 4.dp))
    if (hasEntries) {
        // The bar is drawn only when continuation is non-empty, but it is given continuationDays.
        if (status.continuation.isNotEmpty()) AxessStreakBar(status.continuationDays, Modifier.padding(top = 8.dp))
        // The dosing rule is already shown above, so it is left out of the advice list.
        status.advice.filterNot { it == "Take two tablets 2–24 hours before sex, then one tablet daily for seven days after the last sex." }.forEach { BodyText(it, Modifier.padding(top = 4.dp), size = 13) }
        // courseEnd is epoch milliseconds, shown in the device's current zone. When it is null,
        // the line is left out.
        status.courseEnd?.let { Text("Course end: ${Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(prepTimeFormat)}", Modifier.padding(top = 4.dp), color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        status.nextDue?.let { due ->
            val formatted = Instant.ofEpochMilli(due).atZone(ZoneId.systemDefault()).format(prepTimeFormat)
            // The label reads "Due" when the status tense is PAST, and "Next dose due" otherwise.
            val verb = if (status.tense == PrepTense.PAST) "Due" else "Next dose due"
            Text("$verb: $formatted", color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        }
    }
    // Shown whether or not entries exist, so the first record can always be made. The done state
    // needs saved entries and no next dose pending.
    AxessCta("Record a dose or sex", onRecordDose, Modifier.padding(top = 8.dp), done = hasEntries && status.nextDue == null)
}

@Composable
fun PrepEducationCard() {
    // Read during composition because composition locals cannot be read inside the click lambda.
    val uriHandler = LocalUriHandler.current
    AxessCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AxessSection("About PrEP")
            AxessBullets(listOf("Taken correctly, PrEP is over 99% effective at preventing HIV.", "It only protects against HIV, not other STIs or pregnancy.", "Some people get short-lived side effects when starting."))
            Text("Choose your regimen with your clinic. This tracker implements the supplied guide, not new clinical approval.", Modifier.padding(top = 4.dp), color = axessTextPrimary, fontSize = 12.sp)
            // Clicking opens the external page through the platform URI handler.
            Text("NHS: PrEP side effects", Modifier.clickable { uriHandler.openUri("https://www.nhs.uk/medicines/pre-exposure-prophylaxis-prep/side-effects-of-pre-exposure-prophylaxis-prep/") }, color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline)
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A disabled row dims its label to half alpha to match the disabled switch.
        Text(label, Modifier.weight(1f), color = axessTextPrimary.copy(if (enabled) 1f else 0.5f))
        Switch(
            checked,
            onChange,
            Modifier.semantics { switchRowDescription(label) },
            enabled = enabled,
        )
    }
}

/*
 * Small Compose building blocks: a bounded integer stepper and a day-by-day date stepper. Dates
 * are held as epoch days and shown
 * with the shared prepDateFormat. The steppers only report a proposed new value through onChange,
 * so callers keep the state and must recompose with it.
 */
/**
 * Each button checks its bound before calling onChange, so a value already at min or max produces
 * no callback from that button; a value passed in outside the range is shown as is.
 */
@Composable
private fun CountStepper(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = axessTextPrimary, modifier = Modifier.weight(1f))
        IconButton(onClick = { if (value > min) onChange(value - 1) }) { Text("\u2212", color = axessGrape, fontWeight = FontWeight.Bold) }
        Text(value.toString(), color = axessTextPrimary, fontWeight = FontWeight.Bold)
        IconButton(onClick = { if (value < max) onChange(value + 1) }) { Text("+", color = axessGrape, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Days can be stepped back only while above PrepPolicy.earliestDay and forward only while before
 * today, so no future day can be chosen from here.
 */
@Composable
private fun PrepDateStepper(epochDay: Long, onChange: (Long) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { if (epochDay > PrepPolicy.earliestDay) onChange(epochDay - 1L) }) {
            Icon(Icons.Outlined.ChevronLeft, contentDescription = "Previous day", tint = axessPurple)
        }
        Text(
            LocalDate.ofEpochDay(epochDay).format(prepDateFormat),
            color = axessTextPrimary, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        // Today is read at click time, so the upper bound follows the system clock and time zone
        // rather than the moment of composition.
        /*
         * The next-day arrow uses the light purple tint while the previous-day arrow uses full purple,
         * so the two directions look different.
         */
        IconButton(onClick = { if (epochDay < LocalDate.now().toEpochDay()) onChange(epochDay + 1L) }) {
            Icon(Icons.Outlined.ChevronRight, contentDescription = "Next day", tint = axessPurpleLight)
        }
    }
}

/**
 * Lets a semantics block give a row a spoken label from its visible text.
 */
private fun SemanticsPropertyReceiver.switchRowDescription(label: String) {
    contentDescription = label
}

/*
 * Renders the prep tracker's opening block, with a large icon, a headline and intro text stacked
 * in one left-aligned column.
 */

// ---- Header + intro (no heading-action buttons) -------------------------------

@Composable
internal fun PrepHeader(
) {
    Column(horizontalAlignment = Alignment.Start) {
        // Padding comes before size in the chain, so the drawn icon stays 112dp while the 8dp gap
        // below adds to it, taking 120dp of height in all.
        Image(
            painter = painterResource(R.drawable.axess_icon_prep),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 8.dp)
                .size(112.dp),
        )
        AxessHeadline(stringResource(R.string.prep_title), size = HeadlineSize.MD)
        // The 8dp top padding spaces the intro from the headline, just as the icon's bottom
        // padding spaces the headline from the icon.
        Text(
            text = stringResource(R.string.prep_intro),
            color = axessInk,
            fontSize = 16.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/*
 * Renders the PrEP log form from state holders the caller owns, writing each edit straight back
 * into them, and reads the caller's current day, clock value and stored dose rows. The regimen
 * decides which controls appear: the daily regimen shows the missed-dose count and restart
 * switches, and any other regimen shows the loading dose, sex time and correction controls.
 * Tapping the save row sends every field in one model.save call, along with the rows as knownRows.
 * The feedback from that save is shown below the form.
 */
/**
 * Each handler writes one holder of the log form.
 * All handlers below share one rule: setting a holder to its current value is a no-op, so
 * re-selecting an option never marks the form dirty.
 */
private fun onTakenChanged(
    model: PrepTrackerViewModel,
    taken: MutableState<Boolean>,
    value: Boolean
) {
    if (taken.value != value) {
        model.saveFeedback.formChanged()
        taken.value = value
    }
}

private fun onActualDoseTimeChanged(
    model: PrepTrackerViewModel,
    actualDoseTime: MutableLongState,
    value: Long
) {
    if (actualDoseTime.longValue != value) {
        model.saveFeedback.formChanged()
        actualDoseTime.longValue = value
    }
}

private fun onMissedDosesChanged(
    model: PrepTrackerViewModel,
    missedDoses: MutableIntState,
    value: Int
) {
    if (missedDoses.intValue != value) {
        model.saveFeedback.formChanged()
        missedDoses.intValue = value
    }
}

private fun onMissedManyDaysChanged(
    model: PrepTrackerViewModel,
    missedManyDays: MutableState<Boolean>,
    value: Boolean
) {
    if (missedManyDays.value != value) {
        model.saveFeedback.formChanged()
        missedManyDays.value = value
    }
}

private fun onRestartContinuationChanged(
    model: PrepTrackerViewModel,
    restartContinuation: MutableState<Boolean>,
    value: Boolean
) {
    if (restartContinuation.value != value) {
        model.saveFeedback.formChanged()
        restartContinuation.value = value
    }
}

private fun onLoadingDoseTakenChanged(
    model: PrepTrackerViewModel,
    loadingDoseTaken: MutableState<Boolean>,
    value: Boolean
) {
    if (loadingDoseTaken.value != value) {
        model.saveFeedback.formChanged()
        loadingDoseTaken.value = value
    }
}

private fun onActualLoadingDoseTimeChanged(
    model: PrepTrackerViewModel,
    actualLoadingDoseTime: MutableLongState,
    value: Long
) {
    if (actualLoadingDoseTime.longValue != value) {
        model.saveFeedback.formChanged()
        actualLoadingDoseTime.longValue = value
    }
}

private fun onSexHappenedChanged(
    model: PrepTrackerViewModel,
    sexHappened: MutableState<Boolean>,
    value: Boolean
) {
    if (sexHappened.value != value) {
        model.saveFeedback.formChanged()
        sexHappened.value = value
    }
}

private fun onMostRecentSexAtChanged(
    model: PrepTrackerViewModel,
    mostRecentSexAt: MutableLongState,
    value: Long
) {
    if (mostRecentSexAt.longValue != value) {
        model.saveFeedback.formChanged()
        mostRecentSexAt.longValue = value
    }
}

private fun onCorrectingChanged(
    model: PrepTrackerViewModel,
    correcting: MutableState<Boolean>,
    value: Boolean
) {
    if (correcting.value != value) {
        model.saveFeedback.formChanged()
        correcting.value = value
    }
}

/**
 * Unlike the other handlers, onEnabled runs on every true value, even when reminderEnabled was
 * already true and no change was reported.
 */
private fun onReminderEnabledChanged(
    model: PrepTrackerViewModel,
    reminderEnabled: MutableState<Boolean>,
    value: Boolean,
    onEnabled: () -> Unit
) {
    if (reminderEnabled.value != value) {
        model.saveFeedback.formChanged()
        reminderEnabled.value = value
    }
    // Sits outside the change check, so a repeated true still fires onEnabled.
    if (value) onEnabled()
}

private fun onReminderMinutesChanged(
    model: PrepTrackerViewModel,
    reminderMinutes: MutableIntState,
    value: Int
) {
    if (reminderMinutes.intValue != value) {
        model.saveFeedback.formChanged()
        reminderMinutes.intValue = value
    }
}

// Log section of the PrEP tracker: date, dose, sex and reminder controls and the save button.
// The form state is owned by the screen and passed in.
@Composable
private fun PrepLogSection(
    model: PrepTrackerViewModel,
    dayStart: Long,
    dayEnd: Long,
    rows: List<PrepDoseLog>,
    remindersEnabled: Boolean,
    askNotificationPermission: () -> Unit,
    selectedDayState: MutableLongState,
    regimenState: MutableState<PrepRegimen>,
    takenState: MutableState<Boolean>,
    actualDoseTimeState: MutableLongState,
    missedDosesState: MutableIntState,
    missedManyDaysState: MutableState<Boolean>,
    restartContinuationState: MutableState<Boolean>,
    loadingDoseTakenState: MutableState<Boolean>,
    actualLoadingDoseTimeState: MutableLongState,
    sexHappenedState: MutableState<Boolean>,
    mostRecentSexAtState: MutableLongState,
    correctSavedEventState: MutableState<Boolean>,
    reminderEnabledState: MutableState<Boolean>,
    reminderMinutesState: MutableIntState,
    message: String?,
) {
    // Delegating to the passed state objects means each assignment below updates the caller's
    // state, so values survive recomposition and the caller sees them; the field edits go through
    // the change handlers above, which also mark the form changed. regimen is a read-only val,
    // so this section never changes it.
    var selectedDay by selectedDayState
    val regimen by regimenState
    var taken by takenState
    var actualDoseTime by actualDoseTimeState
    var missedDoses by missedDosesState
    var missedManyDays by missedManyDaysState
    var restartContinuation by restartContinuationState
    var loadingDoseTaken by loadingDoseTakenState
    var actualLoadingDoseTime by actualLoadingDoseTimeState
    var sexHappened by sexHappenedState
    var mostRecentSexAt by mostRecentSexAtState
    var correctSavedEvent by correctSavedEventState
    var reminderEnabled by reminderEnabledState
    var reminderMinutes by reminderMinutesState

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AxessSection(title = "Log PrEP", subtitle = "Stored only on this device")
        // Changing the day also changes which stored rows match the check that shows the
        // correction switch further down.
        PrepDateStepper(selectedDay) { day -> selectedDay = day }
        Text(regimen.label, color = axessTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Both regimens share one taken flag, and only its label changes with the regimen.
        SwitchRow(if (regimen == PrepRegimen.DAILY) "One tablet taken on this date" else "Daily continuation tablet taken", taken) { onTakenChanged(model, takenState, it) }
        // The field is hidden while taken is false, but actualDoseTime is still passed to save
        // either way.
        if (taken) PrepTimestampField("Actual dose time", actualDoseTime, dayStart, dayEnd) { onActualDoseTimeChanged(model, actualDoseTimeState, it) }
        if (regimen == PrepRegimen.DAILY) {
            // The stepper gets 0 and 7 next to the current count, which matches the seven-day
            // window named in its label.
            CountStepper("Missed doses in last 7 days", missedDoses, 0, 7) { onMissedDosesChanged(model, missedDosesState, it) }
            SwitchRow("I have missed many days", missedManyDays) { onMissedManyDaysChanged(model, missedManyDaysState, it) }
            SwitchRow("Starting / restarting daily PrEP on this date", restartContinuation) { onRestartContinuationChanged(model, restartContinuationState, it) }
        } else {
            SwitchRow("2-tablet loading dose taken", loadingDoseTaken) { onLoadingDoseTakenChanged(model, loadingDoseTakenState, it) }
            Text("Taking 2 pills at the start is the right first dose for event-based PrEP. It isn't a double dose.", fontSize = 12.sp)
            // Event-based times may go back to 2000-01-01 (UTC).
            if (loadingDoseTaken) PrepTimestampField("Actual loading dose", actualLoadingDoseTime, 946684800000L, dayEnd) { onActualLoadingDoseTimeChanged(model, actualLoadingDoseTimeState, it) }
            SwitchRow("Sex has happened in this course", sexHappened) { onSexHappenedChanged(model, sexHappenedState, it) }
            // This field receives the same fixed lower argument as the loading-dose field, not dayStart.
            if (sexHappened) PrepTimestampField("Most recent sex", mostRecentSexAt, 946684800000L, dayEnd) { onMostRecentSexAtChanged(model, mostRecentSexAtState, it) }
            // The switch appears only when a stored row has the selected epochDay and a non-null
            // lastSexAt. correctSavedEvent is sent to save whether or not the switch is visible.
            if (rows.any { it.epochDay == selectedDay && it.lastSexAt != null }) {
                SwitchRow("Correct the saved encounter (not another encounter)", correctSavedEvent) { onCorrectingChanged(model, correctSavedEventState, it) }
                Text("A correction also updates copies of that same encounter in this course. Leave this off when recording another encounter.", fontSize = 12.sp)
            }
            Text("Keep the original loading time for this course. Update most recent sex after every encounter — including later on the same day. A new course needs a new actual loading time.", fontSize = 12.sp)
        }
        // The caller's remindersEnabled goes in as the third argument. Turning the switch on also
        // calls askNotificationPermission, and turning it off only clears the flag.
        SwitchRow("Remind me to take PrEP", reminderEnabled, remindersEnabled) { enabled ->
            onReminderEnabledChanged(model, reminderEnabledState, enabled, askNotificationPermission)
        }
        if (!remindersEnabled) Text("PrEP notifications are off in Profile.", fontSize = 12.sp)
        // The reminder time is kept as an Int of minutes and edited only while the reminder switch
        // is on.
        if (reminderEnabled) PrepReminderTime(reminderMinutes) { onReminderMinutesChanged(model, reminderMinutesState, it) }
        Text("Reminder preference is saved with this log. Status is based only on saved records, not these switches.", fontSize = 12.sp)
        // clip comes before background so the purple fill follows the rounded corners. clickable
        // comes before padding so the padded area also responds to taps.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(axessPurple).clickable {
                // Daily and event-based fields are sent together regardless of regimen. This
                // section does no filtering or checking of its own and leaves both to save.
                model.save(
                    dayStart = dayStart,
                    epochDay = selectedDay,
                    regimen = regimen,
                    taken = taken,
                    missed = missedDoses,
                    loading = loadingDoseTaken,
                    sex = sexHappened,
                    actualDoseTime = actualDoseTime,
                    actualLoadingDoseTime = actualLoadingDoseTime,
                    mostRecentSexAt = mostRecentSexAt,
                    restart = restartContinuation,
                    manyDays = missedManyDays,
                    reminderMinutes = reminderMinutes,
                    reminderEnabled = reminderEnabled,
                    correctExistingSexEvent = correctSavedEvent,
                    knownRows = rows,
                )
            }.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
        ) { Text("Save PrEP log", color = Color.White, fontWeight = FontWeight.SemiBold) }
        // The feedback is read from the model on each recomposition; a validation message from the
        // model overrides it.
        TrackerSaveMessage(model.saveFeedback, message)
    }
}

/*
 * Compose pieces for a PrEP tracking screen: a row that shows one dose log with edit and delete
 * callbacks, a clickable daily reminder time that opens a 24-hour time picker, and a timestamp
 * field that opens a date dialog followed by a time dialog. None of them hold state of their own;
 * the chosen values go back only through the callbacks. Times are shown and picked in the device's
 * default zone, using the two shared formats below.
 */
@androidx.compose.runtime.Composable
private fun PrepLogRow(log: PrepDoseLog, onEdit: () -> Unit, onDelete: () -> Unit) {
    Surface {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The epoch day counts days since 1970-01-01 and becomes a local date with no zone
                // conversion.
                Text(
                    LocalDate.ofEpochDay(log.epochDay).format(prepDateFormat),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "${log.regimen.label} \u00b7 ${if (log.takenToday) "tablet recorded" else "tablet not recorded"}",
                    fontSize = 12.sp
                )
                // Only non-null timestamps are shown, always in this order, so an entry shows
                // between zero and three time lines.
                listOf(
                    "Dose" to log.doseTakenAt,
                    "Loading" to log.loadingDoseAt,
                    "Last sex" to log.lastSexAt
                ).forEach { (label, at) ->
                    if (at != null) {
                        Text(
                            "$label: ${Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(prepTimeFormat)}",
                            fontSize = 12.sp
                        )
                    }
                }
                // Event-based entries without a loading dose cannot be checked for a complete course
                if (log.regimen == PrepRegimen.EVENT_BASED && log.loadingDoseAt == null) {
                    Text("Legacy / untimed entry: cannot confirm course completion.", fontSize = 12.sp)
                }
                Text("Edit", Modifier.clickable(onClick = onEdit), color = axessPurple)
            }
            /*
             * The delete icon uses a fixed color literal rather than a theme color, so theme changes do
             * not affect it.
             */
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, contentDescription = "Delete PrEP log", tint = Color(0xFFB00020))
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun PrepReminderTime(minute: Int, onChange: (Int) -> Unit) {
    val context = LocalContext.current
    // The minute value counts minutes after midnight, so 495 splits into 8 and 15 and shows as
    // 08:15.
    val label = "Daily reminder time: %02d:%02d".format(minute / 60, minute % 60)
    // The key includes minute and onChange, so the lambda is rebuilt when either changes and the
    // dialog opens at the current time.
    val showPicker = androidx.compose.runtime.remember(context, minute, onChange) {
        {
            // The picker's hour and minute are joined back into minutes after midnight, so 8:15
            // gives 495; the true flag selects 24-hour mode.
            TimePickerDialog(context, { _, hour, min -> onChange(hour * 60 + min) }, minute / 60, minute % 60, true).show()
        }
    }
    Text(
        text = label,
        modifier = Modifier.clickable(onClick = showPicker),
        color = axessPurple
    )
}

// Picks a date and then a time, limited to [minAt, maxAt]
@androidx.compose.runtime.Composable
private fun PrepTimestampField(label: String, value: Long, minAt: Long, maxAt: Long, onChange: (Long) -> Unit) {
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    val text = "$label: ${Instant.ofEpochMilli(value).atZone(zone).format(prepTimeFormat)}"
    // The key includes value, both bounds, zone and callback, so the picker always opens with the
    // current inputs.
    val showPicker = androidx.compose.runtime.remember(value, minAt, maxAt, zone, context, onChange) {
        {
            // The value is clamped into the range first, so the dialog starts on an allowed date
            // even when the stored value lies outside it.
            val base = Instant.ofEpochMilli(value.coerceIn(minAt, maxAt)).atZone(zone)
            // DatePickerDialog months start at zero, hence monthValue - 1 here and month + 1
            // below. The time dialog opens only after a date is set.
            DatePickerDialog(context, { _, year, month, day ->
                TimePickerDialog(context, { _, hour, min ->
                    onChange(LocalDate.of(year, month + 1, day).atTime(hour, min).atZone(zone).toInstant().toEpochMilli())
                }, base.hour, base.minute, true).show()
            }, base.year, base.monthValue - 1, base.dayOfMonth).apply {
                // minDate and maxDate take epoch milliseconds and limit which days can be
                // selected.
                datePicker.minDate = minAt
                datePicker.maxDate = maxAt
            }.show()
        }
    }
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = showPicker),
        color = axessPurple
    )
}
