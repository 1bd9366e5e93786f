/*
 * Shows a form for recording one day's prep entry once the saved logs have loaded, with plain text
 * until then. A requested day outside the editable range gets a separate list from lazyContent.
 * Otherwise each form field lives in remembered Compose state, which is refilled from the logs
 * whenever the edited day changes. All of that state, together with time bounds kept current by a
 * once-a-minute tick, goes to planContent, which builds the list items.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.designsystem.LocalTabBarInset
import com.welrarix.axess.ui.theme.axessPaper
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
  val pendingOutbox = rememberSaveable { mutableStateOf(false) }
  val askNotificationPermission = rememberAskNotificationPermission()

  // Ticks once a minute so time-dependent values stay current.
  val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
  // Keyed on Unit, so the loop runs for the screen's lifetime and is cancelled when the screen
  // leaves composition.
  LaunchedEffect(Unit) { while (true) { nowMs.longValue = System.currentTimeMillis(); delay(60_000) } }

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
      pendingOutbox = pendingOutbox,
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
