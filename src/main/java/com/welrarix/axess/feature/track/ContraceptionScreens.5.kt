package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessDates
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.InjectionStatus
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.injectionStatus
import com.welrarix.axess.core.data.patchRingNext
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessPrivateNote
import com.welrarix.axess.designsystem.CtaTone
import java.time.LocalDate

@Composable
fun MethodScreen(id: String, info: Boolean = false) {
    val nav = LocalAxessNav.current
    val content = rememberContent()

    // Withdrawal and other pills only have articles, so they return before tracking is read and
    // never wait on the loading state.
    when (id) { AxessMethod.WITHDRAWAL.id -> { ContentArticleScreen("withdrawal"); return }
        AxessMethod.OTHER.id -> { ContentArticleScreen("other-pills"); return }
    }
    // An id with no method content falls back to an article of the same id.
    val method = content.method(id) ?: run { ContentArticleScreen(id); return }
    // Content for an id with no matching AxessMethod renders nothing.
    val am = AxessMethod.fromId(id) ?: return
    // Null tracking means it is still loading.
    val tracking = LocalAxessTracking.current.tracking.collectAsStateWithLifecycle().value ?: run { AxessLoading(); return }
    AxessPage(method.name, short = method.short, art = method.art) {
        if (info) {
            About(method); Ways(method); Help(method); Unsure(method); SelfInjection(method)
            // A tracker of "none" hides the tracking button.
            if (method.tracker != "none") AxessCta(method.text("trackCta"), { nav.openTrackingCta(id) }, Modifier.padding(top = 24.dp), CtaTone.PAPER)
            AxessPrimaryCta(method.text("talkCta"), { nav.openTalkCta() }, Modifier.padding(top = 10.dp))
            AxessPrivateNote(Modifier.padding(top = 8.dp))
        } else {
            method.justStarted?.let { JustStarted(am, it, tracking) }
            // A tracker value not listed here shows no tracker, and the rest of the page still
            // renders.
            when (method.tracker) { "daily-pill" -> PillTracker(am, method, tracking); "ring","patch" -> PatchRingTracker(am, method, tracking); "injection" -> InjectionTracker(method, tracking); "coil","dates" -> FittedAndChangeBy(am, method, tracking) }
            method.threadCheck?.let { ThreadCheck(am, it) }
            Help(method, tracking.miniPillHours); Unsure(method); Spacer(Modifier.size(24.dp)); About(method); Ways(method); SelfInjection(method)
        }
        MoreLink(method.more.label, method.more.url ?: "", external = true)
        SourceNote(method.source)
    }
}

@Composable
private fun statusLine(method: AxessMethod, m: AxessContent.Method, tracking: AxessTracking): String {
    val today = LocalDate.now()
    return if (method.isPill) {
        if (tracking.day(today).pill == PillMark.TAKEN) stringResource(R.string.status_taken_today) else stringResource(R.string.status_not_taken_today)
    } else if (method == AxessMethod.INJECTION && tracking.dates["injection"] != null) {
        val due = injectionStatus(tracking.dates.getValue("injection") as LocalDate, today)
        if (due.status == InjectionStatus.LATE) stringResource(R.string.status_injection_late) else stringResource(R.string.status_injection_due, ukDate(due.due))
    } else if ((method == AxessMethod.PATCH || method == AxessMethod.RING) && tracking.dates[method.id] != null) {
        val s = patchRingNext(method, tracking.dates[method.id] as LocalDate?, tracking.patchNumber)!!
        // The off date is shown while it is today or later, so on the removal day itself the off
        // label still appears; from the next day the next date shows.
        val label = if (s.off != null && !s.off.isBefore(today)) m.text("offLabel") else m.text("nextLabel")
        val date = if (s.off != null && !s.off.isBefore(today)) ukDate(s.off) else ukDate(s.next)
        "$label $date"
    } else if ((method == AxessMethod.IMPLANT || method.isCoil) && tracking.dates[AxessDates.changeBy(method)] != null) {
        stringResource(R.string.status_change_by, ukDate(tracking.dates.getValue(AxessDates.changeBy(method)) as LocalDate))
    } else if (method == AxessMethod.CONDOMS) m.text("status") else stringResource(R.string.status_add_date)
}
