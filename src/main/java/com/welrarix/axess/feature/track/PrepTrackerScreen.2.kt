/*
 * Provides the items of a lazy list on the prep tracker screen. Each item is an extension on
 * LazyItemScope, so it can only be called from inside a lazy list item block. The caller owns the
 * state (the selected regimen, the current time and the more-options expansion flag), and these
 * functions read and write those holders so the whole list recomposes together. The event card and
 * the more-options row both write the same expansion flag, and the history item forwards its state
 * holders to prepHistoryContent unchanged.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepRegimen
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessPrivateNote
import com.welrarix.axess.ui.theme.axessTextPrimary
import java.time.ZoneId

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
    flagState: MutableState<*>,
    choiceState: MutableState<*>,
    timeState: MutableLongState,
    countState: MutableIntState,
    flagState1: MutableState<*>,
    flagState2: MutableState<*>,
    flagState3: MutableState<*>,
    timeState1: MutableLongState,
    flagState4: MutableState<*>,
    timeState2: MutableLongState,
    choiceState1: MutableState<*>,
    choiceState2: MutableState<*>,
    countState1: MutableIntState,
    derivedState: State<*>,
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
            flagState = flagState,
            choiceState = choiceState,
            timeState = timeState,
            countState = countState,
            flagState1 = flagState1,
            flagState2 = flagState2,
            flagState3 = flagState3,
            timeState1 = timeState1,
            flagState4 = flagState4,
            timeState2 = timeState2,
            choiceState1 = choiceState1,
            choiceState2 = choiceState2,
            countState1 = countState1,
            derivedState = derivedState,
        )
    }
}
