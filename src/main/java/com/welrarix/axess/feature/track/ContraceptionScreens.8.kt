package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.Cover
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.designsystem.AxessDayMark
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPillRunStrip
import com.welrarix.axess.designsystem.axessPillRun
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessPaper

import java.time.LocalDate

/** Condoms cover card: the "until" date when known, then why the user is not protected. */
@Composable
private fun ColumnScope.condomsCard(cover: Cover) {
    // With no "until" date, the plain title is shown.
    val title = cover.until?.let { stringResource(R.string.protection_condoms_until, ukDate(it)) }
        ?: stringResource(R.string.protection_condoms)
    CardTitle(title, axessPaper)
    BodyText(
        stringResource(R.string.protection_not_protected, protectionReason(cover.reason)),
        Modifier.padding(top = 4.dp), axessPaper, 14,
    )
}

/** Daily pill card: today's taken/break/forgotten state plus the recent-days pill strip. */
@Composable
private fun ColumnScope.pillCard(
    mark: PillMark?,
    method: AxessContent.Method,
    model: AxessTrackingViewModel,
    axessMethod: AxessMethod,
    date: LocalDate?,
    marks: Map<LocalDate, PillMark>,
    nav: AxessNav,
    restartBody: String,
) {
    CardTitle(when (mark) {
        null -> method.text("trackerQuestion")
        PillMark.TAKEN -> stringResource(R.string.pill_today_taken)
        PillMark.BREAK -> stringResource(R.string.pill_today_break)
        PillMark.MISSED -> stringResource(R.string.pill_today_forgot)
    })
    if (mark != null) {
        // Clearing the mark to null brings back the question and the chips.
        LinkText(stringResource(R.string.track_change)) { model.setPill(axessMethod, date!!, null) }
    }
    // The chips show when there is no mark yet or when the day is a break, so a break day can
    // still be changed to taken or forgotten.
    if (mark != PillMark.TAKEN && mark != PillMark.MISSED) {
        ChipRow(Modifier.padding(top = 12.dp)) {
            AxessKitChip(
                stringResource(R.string.pill_yes_taken),
                selected = false,
                onClick = { model.setPill(axessMethod, date!!, PillMark.TAKEN) { nav.toast(restartBody) } },
                role = Role.Button,
            )
            AxessKitChip(stringResource(R.string.pill_i_forgot), selected = false, onClick = { model.setPill(axessMethod, date!!, PillMark.MISSED) }, role = Role.Button)
            // The break option is offered only for the combined pill.
            if (axessMethod == AxessMethod.COMBINED_PILL) {
                AxessKitChip(stringResource(R.string.pill_on_break), selected = false, onClick = { model.setPill(axessMethod, date!!, PillMark.BREAK) }, role = Role.Button)
            }
        }
    }
    // The date is asserted non-null here even when no mark is set, so this card must only be shown
    // with a date. The chip callbacks assert it in the same way.
    axessPillRun(anchor = date!!, mark = { d -> when (marks[d]) {
        // Days with no entry in marks show as NONE in the strip.
        null -> AxessDayMark.NONE
        PillMark.TAKEN -> AxessDayMark.TAKEN
        PillMark.BREAK -> AxessDayMark.BREAK
        PillMark.MISSED -> AxessDayMark.MISSED
    }}).let { run -> AxessPillRunStrip(run, modifier = Modifier.padding(top = 16.dp), onDayTap = { nav.openLog(it, LogSection.PILL) }) }
}

/** Mini-pill hours card: the hours choice chips and the note for the chosen window. */
@Composable
private fun ColumnScope.hoursCard(method: AxessContent.Method, tracking: AxessTracking, model: AxessTrackingViewModel) {
    Text(method.text("hoursTitle"), color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    BodyText(method.text("hoursText"), Modifier.padding(top = 4.dp), size = 14)
    ChipRow(Modifier.padding(top = 12.dp)) {
        hoursChips(method, tracking, model)
    }
    BodyText(
        method.text(if (tracking.miniPillHours == 12) "hoursNote12" else "hoursNote3"),
        Modifier.padding(top = 12.dp), size = 14,
    )
}
