/*
 * Renders the PrEP log form from state holders the caller owns, writing each edit straight back
 * into them, and reads the caller's current day, clock value and stored dose rows. The regimen
 * decides which controls appear: the daily regimen shows the missed-dose count and restart
 * switches, and any other regimen shows the loading dose, sex time and correction controls.
 * Tapping the save row sends every field in one model.save call, along with the rows as knownRows.
 * The feedback from that save is shown below the form.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessTextPrimary

// Log section of the PrEP tracker: date, dose, sex and reminder controls and the save button.
// The form state is owned by the screen and passed in.
@Composable
private fun PrepLogSection(
    model: PrepTrackerViewModel,
    today: Long,
    currentMillis: Long,
    rows: List<PrepDoseLog>,
    remindersEnabled: Boolean,
    onMainNavigate: () -> Unit,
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
    saveMessageDayState: State<Long>,
) {
    // Delegating to the passed state objects means each assignment below updates the caller's
    // state, so values survive recomposition and the caller sees them. regimen and saveMessageDay
    // are read-only vals, so this section never changes them.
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
    val saveMessageDay by saveMessageDayState

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AxessSection(title = "Log PrEP", subtitle = "Stored only on this device")
        // Changing the day also changes which stored rows match the check that shows the
        // correction switch further down.
        PrepDateStepper(selectedDay) { day -> selectedDay = day }
        Text(regimen.label, color = axessTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Both regimens share one taken flag, and only its label changes with the regimen.
        SwitchRow(if (regimen == PrepRegimen.DAILY) "One tablet taken on this date" else "Daily continuation tablet taken", taken) { taken = it }
        // The field is hidden while taken is false, but actualDoseTime is still passed to save
        // either way.
        if (taken) PrepTimestampField("Actual dose time", actualDoseTime, today, currentMillis) { actualDoseTime = it }
        if (regimen == PrepRegimen.DAILY) {
            // The stepper gets 0 and 7 next to the current count, which matches the seven-day
            // window named in its label.
            CountStepper("Missed doses in last 7 days", missedDoses, 0, 7) { missedDoses = it }
            SwitchRow("I have missed many days", missedManyDays) { missedManyDays = it }
            SwitchRow("Starting / restarting daily PrEP on this date", restartContinuation) { restartContinuation = it }
        } else {
            SwitchRow("2-tablet loading dose taken", loadingDoseTaken) { loadingDoseTaken = it }
            Text("Taking 2 pills at the start is the right first dose for event-based PrEP. It isn't a double dose.", fontSize = 12.sp)
            // Event-based times may go back to 2000-01-01 (UTC).
            if (loadingDoseTaken) PrepTimestampField("Actual loading dose", actualLoadingDoseTime, 946684800000L, currentMillis) { actualLoadingDoseTime = it }
            SwitchRow("Sex has happened in this course", sexHappened) { sexHappened = it }
            // This field receives the same fixed lower argument as the loading-dose field, not
            // today.
            if (sexHappened) PrepTimestampField("Most recent sex", mostRecentSexAt, 946684800000L, currentMillis) { mostRecentSexAt = it }
            // The switch appears only when a stored row has the selected epochDay and a non-null
            // lastSexAt. correctSavedEvent is sent to save whether or not the switch is visible.
            if (rows.any { it.epochDay == selectedDay && it.lastSexAt != null }) {
                SwitchRow("Correct the saved encounter (not another encounter)", correctSavedEvent) { correctSavedEvent = it }
                Text("A correction also updates copies of that same encounter in this course. Leave this off when recording another encounter.", fontSize = 12.sp)
            }
            Text("Keep the original loading time for this course. Update most recent sex after every encounter — including later on the same day. A new course needs a new actual loading time.", fontSize = 12.sp)
        }
        // The caller's remindersEnabled goes in as the third argument. Turning the switch on also
        // calls onMainNavigate, and turning it off only clears the flag.
        SwitchRow("Remind me to take PrEP", reminderEnabled, remindersEnabled) { enabled ->
            reminderEnabled = enabled
            if (enabled) onMainNavigate()
        }
        if (!remindersEnabled) Text("PrEP notifications are off in Profile.", fontSize = 12.sp)
        // The reminder time is kept as an Int of minutes and edited only while the reminder switch
        // is on.
        if (reminderEnabled) PrepReminderTime(reminderMinutes) { reminderMinutes = it }
        Text("Reminder preference is saved with this log. Status is based only on saved records, not these switches.", fontSize = 12.sp)
        // clip comes before background so the purple fill follows the rounded corners. clickable
        // comes before padding so the padded area also responds to taps.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(axessPurple).clickable {
                // Daily and event-based fields are sent together regardless of regimen. This
                // section does no filtering or checking of its own and leaves both to save.
                model.save(
                    today = today,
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
        // The feedback is read from the model on each recomposition and shown together with
        // saveMessageDay.
        TrackerSaveMessage(model.saveFeedback, saveMessageDay)
    }
}
