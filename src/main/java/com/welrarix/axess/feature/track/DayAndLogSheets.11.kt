package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.ui.theme.axessInk
import java.time.LocalDate

private fun daySheetTracking(tracking: State<AxessTracking>): AxessTracking = tracking.value

private fun logSheetTracking(tracking: State<AxessTracking>): AxessTracking = tracking.value

private fun setLogSheetDay(state: MutableState<AxessDay>, day: AxessDay) {
    state.value = day
}

private fun setLogSheetIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Disables saving while the day is stored and enables it again if storing fails.
private fun saveLogSheet(
    model: AxessTrackingViewModel,
    date: LocalDate,
    saveEnabled: MutableState<Boolean>,
    draft: MutableState<AxessDay>,
    onDismiss: () -> Unit,
    nav: AxessNav,
    savedMessage: String,
) {
    // Cleared before the call so a second tap cannot start another save while this one is still
    // pending.
    setLogSheetSaveFlag(saveEnabled, false)
    model.saveDay(date, logSheetDay(draft)) { success ->
        if (success) {
            // The flag stays false on success because the sheet is closed.
            onDismiss()
            nav.toast(savedMessage)
        } else {
            setLogSheetSaveFlag(saveEnabled, true)
        }
    }
}

@Composable
private fun Block(
    title: String,
    modifier: Modifier = Modifier,
    divider: Boolean = true,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
    ) {
        // Marked as a heading so screen readers can move between blocks by their titles.
        Text(
            title,
            color = axessInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier
                .padding(bottom = 10.dp)
                .semantics { heading() },
        )
        content()
    }
    // Drawn outside the Column, so the divider sits below the 12 dp bottom padding and ignores the
    // caller's modifier.
    if (divider) {
        HorizontalDivider(color = axessInk.copy(alpha = 0.10f))
    }
}
