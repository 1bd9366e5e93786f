/*
 * Compose screens for the contraception area: a summary and picker of the methods the user tracks,
 * a per-method screen that shows either information or a tracker, and content article pages. Text
 * comes from AxessContentRepository through rememberContent. Tracking state is collected from the
 * view model on LocalAxessTracking. Tracking edits (toggleMethod, setPill, setDate, saveInjection
 * and the like) go back through that view model rather than changing the collected value.
 * MethodScreen picks the tracker from the content method's tracker string and lays out its
 * sections in a fixed order. ReminderToggle writes opt-ins through TrackerReminderManager and
 * listens to SharedPreferences to stay in sync.
 */
package com.welrarix.axess.feature.track

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessContentRepository
import com.welrarix.axess.core.data.AxessDates
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessProtection
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.Cover
import com.welrarix.axess.core.data.InjectionState
import com.welrarix.axess.core.data.InjectionStatus
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.ThreadMark
import com.welrarix.axess.core.data.injectionStatus
import com.welrarix.axess.core.data.patchRingNext
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.core.notifications.TrackerReminderPlan
import com.welrarix.axess.designsystem.AxessArt
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessDayMark
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessListRow
import com.welrarix.axess.designsystem.AxessPillRunStrip
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessPrivateNote
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessSwitch
import com.welrarix.axess.designsystem.AxessTileArt
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.designsystem.axessPillRun
import com.welrarix.axess.designsystem.axessPressShadow
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import java.time.LocalDate

/**
 * Article ids passed to ContentArticleScreen; ARTICLE_WITHDRAWAL and ARTICLE_OTHER_PILLS hold the
 * same text as the literals MethodScreen uses for the withdrawal and other methods.
 */
const val ARTICLE_CHOOSING = "choosing"
const val ARTICLE_OTHER_PILLS = "other-pills"
const val ARTICLE_WITHDRAWAL = "withdrawal"

// Loads the app content once per context.
@Composable
fun rememberContent(): AxessContent {
    val context = LocalContext.current
    // Keyed on the context, so the repository is asked again only when LocalContext changes; every
    // other recomposition reuses the same AxessContent.
    return remember(context) { AxessContentRepository.get(context) }
}

// === Contraception: what you use, and choosing it ===

@Composable
fun ContraceptionScreen() {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val content = rememberContent()
    val tracking = model.tracking.collectAsStateWithLifecycle().value
    // A null value means tracking has not loaded yet, so the loading view is drawn and the
    // function returns before anything reads tracking.
    if (tracking == null) { AxessLoading(); return }
    // Editing starts open only when no methods are tracked. rememberSaveable keeps the user's
    // choice across configuration changes. The initial value is not recomputed when methods
    // change, so adding the first method leaves the picker open until Done is pressed.
    val editing = rememberSaveable { mutableStateOf(tracking.methods.isEmpty()) }

    AxessPage(title = stringResource(R.string.contraception_title)) {
        EcCard(content)

        // The summary list shows only when something is tracked and the picker is closed.
        if (tracking.methods.isNotEmpty() && !editing.value) {
            Spacer(Modifier.size(24.dp))
            AxessSection(
                title = stringResource(R.string.contraception_what_you_use),
                trailing = { LinkText(stringResource(R.string.track_change)) { editing.value = true } },
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Rows follow the order of tracking.methods; withdrawal and other have no content
                // entry, so they use fixed string resources instead.
                tracking.methods.forEach { id ->
                    when (id) {
                        AxessMethod.WITHDRAWAL -> AxessListRow(
                            title = stringResource(R.string.method_withdrawal_title),
                            onClick = { nav.push(Routes.method(AxessMethod.WITHDRAWAL.id)) },
                            line = stringResource(R.string.method_withdrawal_line),
                        )

                        AxessMethod.OTHER -> AxessListRow(
                            title = stringResource(R.string.method_other_title),
                            onClick = { nav.push(Routes.method(AxessMethod.OTHER.id)) },
                            line = stringResource(R.string.method_other_line),
                        )

                        else -> {
                            // Any other id needs a content method; return@forEach skips just this
                            // id, and the remaining methods still get rows.
                            val method = content.method(id) ?: return@forEach
                            AxessListRow(
                                title = method.name,
                                onClick = { nav.push(Routes.method(method.id)) },
                                line = statusLine(id, method, tracking),
                                leading = { AxessArt.drawableOrNull(method.art)?.let { AxessTileArt(it, 44.dp) } },
                            )
                        }
                    }
                }
            }
        }

        if (editing.value) {
            Spacer(Modifier.size(24.dp))
            AxessSection(stringResource(R.string.contraception_what_do_you_use))
            BodyText(stringResource(R.string.contraception_pick_all), Modifier.padding(bottom = 12.dp), size = 14)

            // Options are the content methods that map to an AxessMethod, in content order,
            // followed by withdrawal and other, which carry no art and so draw the plus mark in
            // MethodTile.
            val options: List<Triple<AxessMethod, String, String?>> = content.methods.mapNotNull { method ->
                val id = AxessMethod.fromId(method.id) ?: return@mapNotNull null
                Triple(id, method.name, method.art)
            } + listOf(
                Triple(AxessMethod.WITHDRAWAL, stringResource(R.string.method_withdrawal_tile), null),
                Triple(AxessMethod.OTHER, stringResource(R.string.method_other_title), null),
            )

            // Three tiles per row. With eight options the rows hold 3, 3 and 2, and the last row
            // gets one weighted Spacer so its two tiles keep the width of the others.
            options.chunked(3).forEach { chunk ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    chunk.forEach { (id, name, art) ->
                        val selected = tracking.methods.contains(id)
                        MethodTile(
                            label = name,
                            art = art.orEmpty(),
                            on = selected,
                            modifier = Modifier.weight(1f),
                            onClick = { model.toggleMethod(id) },
                        )
                    }
                    // Fill a short last row so every tile keeps the same width.
                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // Done is disabled while nothing is selected, so the picker cannot be closed with an
            // empty method list.
            AxessPrimaryCta(
                text = stringResource(R.string.track_done),
                onClick = { editing.value = false },
                modifier = Modifier.padding(top = 8.dp),
                loading = false,
                enabled = tracking.methods.isNotEmpty(),
            )
        }

        // The not-sure link is drawn in every state, under the summary or the picker.
        Box(
            Modifier.fillMaxWidth().padding(top = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            LinkText(stringResource(R.string.contraception_not_sure)) {
                // Goes through MethodScreen like any id: a content method with this id if one
                // exists, otherwise an article of that id.
                nav.push(Routes.method("short-acting"))
            }
        }
    }
}

/**
 * One method tile. Grape-filled when selected; [art] is an [AxessArt] key, and
 * when no drawable exists for it the tile shows a "+" mark instead.
 */
@Composable
private fun MethodTile(
    label: String,
    art: String,
    on: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The same interaction source is given to selectable below, so presses on the tile drive the
    // pressed shadow.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Column(
        modifier = modifier
            .axessPressShadow(shape, pressed = pressed)
            .clip(shape)
            .background(if (on) axessGrape else Color.White)
            .border(axessBorderWidth, axessInk, shape)
            // No ripple indication; the fill and ink border show the state
            .selectable(selected = on, onClick = onClick, interactionSource = source, indication = null, role = Role.Checkbox)
            .heightIn(min = 96.dp)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val drawable = AxessArt.drawableOrNull(art)
        when {
            // Selected tiles put the art on a paper-coloured rounded backing so it stays visible
            // on the grape fill.
            drawable != null -> Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (on) axessPaper else Color.Transparent),
            ) { AxessTileArt(drawable, 56.dp) }

            else -> Box(
                modifier = Modifier.height(56.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "+",
                    // Decorative glyph — the label below names the method (a11y).
                    modifier = Modifier.clearAndSetSemantics { },
                    color = if (on) Color.White else axessInk,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Text(
            label,
            color = if (on) Color.White else axessInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            // Allow up to 3 lines so long labels wrap instead of clipping.
            maxLines = 3,
        )
    }
}

/**
 * Resolves id in order. Withdrawal and other go to their articles. An id with no content method is
 * shown as an article of that id. An id with content but no AxessMethod draws nothing. Otherwise
 * the screen waits for tracking. With info true it shows the information sections and calls to
 * action; otherwise it shows the tracker for method.tracker, followed by help and information.
 */
@Composable
fun MethodScreen(id: String, info: Boolean = false) {
    val nav = LocalAxessNav.current
    val content = rememberContent()

    // These two ids have no content method, so the function returns after drawing their article
    // and nothing below runs.
    when (id) { AxessMethod.WITHDRAWAL.id -> { ContentArticleScreen("withdrawal"); return }
        AxessMethod.OTHER.id -> { ContentArticleScreen("other-pills"); return }
    }
    val method = content.method(id) ?: run { ContentArticleScreen(id); return }
    // A content method whose id is not an AxessMethod returns here without drawing anything.
    val am = AxessMethod.fromId(id) ?: return
    val tracking = LocalAxessTracking.current.tracking.collectAsStateWithLifecycle().value ?: run { AxessLoading(); return }
    AxessPage(method.name, intro = method.short, art = method.art) {
        if (info) {
            // Information order is about, ways, help, unsure, then self-injection; ways, help,
            // unsure and self-injection return early when the content lacks them.
            About(method); Ways(method); Help(method); Unsure(method); SelfInjection(method)
            // The tracking call to action is hidden for methods whose tracker is none.
            if (method.tracker != "none") AxessCta(method.text("trackCta"), { nav.openTrackingCta(id) }, Modifier.padding(top = 24.dp), CtaTone.PAPER)
            AxessPrimaryCta(method.text("talkCta"), { nav.openTalkCta() }, Modifier.padding(top = 10.dp))
            AxessPrivateNote(Modifier.padding(top = 8.dp))
        } else {
            // The just-started card gets the AxessDates.started key both for reading the date and
            // for writing it, so the shown date and the saved one match.
            method.justStarted?.let { JustStarted(it, AxessDates.started(am), tracking.dates[AxessDates.started(am)]) }
            // Tracker strings not listed here, such as none, draw no tracker card; ring and patch
            // share one tracker, as do coil and dates.
            when (method.tracker) { "daily-pill" -> PillTracker(am, method, tracking); "ring","patch" -> PatchRingTracker(am, method, tracking); "injection" -> InjectionTracker(method, tracking); "coil","dates" -> FittedAndChangeBy(am, method, tracking) }
            method.threadCheck?.let { ThreadCheck(am, it) }
            // Passing miniPillHours filters help cards to the chosen window; the info branch
            // passes nothing, so there every help card shows.
            Help(method, tracking.miniPillHours); Unsure(method); Spacer(Modifier.size(24.dp)); About(method); Ways(method); SelfInjection(method)
        }
        // A missing more URL is passed to MoreLink as an empty string.
        MoreLink(method.more.label, method.more.url ?: "", big = true)
        SourceNote(method.source)
    }
}

/**
 * Builds the one-line status for a tracked method, checking branches in order. Any pill uses
 * today's mark. Injection, patch or ring, and implant or coil use their stored date when there is
 * one. Condoms get their fixed text. Anything else, including one of those methods with no stored
 * date, asks for a date.
 */
@Composable
private fun statusLine(method: AxessMethod, m: AxessContent.Method, tracking: AxessTracking): String {
    val today = LocalDate.now()
    return if (method.isPill) {
        if (tracking.day(today).pill == PillMark.TAKEN) stringResource(R.string.status_taken_today) else stringResource(R.string.status_not_taken_today)
    } else if (method == AxessMethod.INJECTION && tracking.dates["injection"] != null) {
        // getValue cannot throw here, because this branch already checked that the injection key
        // is present.
        val due = injectionStatus(tracking.dates.getValue("injection"), today)
        // Every status except LATE reads as due with the due date, SOON included.
        if (due.status == InjectionStatus.LATE) stringResource(R.string.status_injection_late) else stringResource(R.string.status_injection_due, ukDate(due.due))
    } else if ((method == AxessMethod.PATCH || method == AxessMethod.RING) && tracking.dates[method.id] != null) {
        // The non-null assertion relies on patchRingNext returning a result whenever a date is
        // stored for the method.
        val s = patchRingNext(method, tracking.dates[method.id], tracking.patchNumber)!!
        // The off date is preferred while it is today or later. For example, an off date of today
        // shows offLabel with today's date, and from tomorrow the line switches to nextLabel with
        // s.next.
        val label = if (s.off != null && !s.off.isBefore(today)) m.text("offLabel") else m.text("nextLabel")
        val date = if (s.off != null && !s.off.isBefore(today)) ukDate(s.off) else ukDate(s.next)
        "$label $date"
    } else if ((method == AxessMethod.IMPLANT || method.isCoil) && tracking.dates[AxessDates.changeBy(method)] != null) {
        stringResource(R.string.status_change_by, ukDate(tracking.dates.getValue(AxessDates.changeBy(method))))
    } else if (method == AxessMethod.CONDOMS) m.text("status") else stringResource(R.string.status_add_date)
}

@Composable
private fun About(method: AxessContent.Method) {
    AxessSection(method.about.title)
    AxessBullets(method.about.lines.map { it.text })
    PendingNote(method.about.pending)
}

@Composable
private fun Ways(method: AxessContent.Method) {
    // Methods without a ways section draw nothing, not even the leading spacer.
    val ways = method.ways ?: return
    Spacer(Modifier.size(24.dp))
    AxessSection(ways.title)
    AxessBullets(ways.lines.map { it.text })
    // The link is drawn only when both it and its URL are present.
    ways.link?.let { link -> link.url?.let { MoreLink(link.label, it) } }
    PendingNote(ways.pending)
}

@Composable
private fun SelfInjection(method: AxessContent.Method) {
    val injection = method.selfInjection ?: return
    val nav = LocalAxessNav.current
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier.padding(top = 16.dp)
            .fillMaxWidth()
            .axessPressShadow(shape, false, 3.dp)
            .clip(shape)
            .background(Color.White)
            .border(axessBorderWidth, axessInk, shape)
            .clickable(role = Role.Button, onClick = remember(nav, injection) { { nav.openUrl(injection.url) } })
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(injection.label, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = axessInk, modifier = Modifier.weight(1f))
        Text("▶", color = axessInk)
    }
}

@Composable
private fun JustStarted(started: AxessContent.JustStarted, key: String, date: LocalDate?) {
    val model = LocalAxessTracking.current
    AxessPressCard(tone = AxessTone.SOFT) {
        Text(started.title, color = axessInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            started.text,
            modifier = Modifier.padding(top = 4.dp),
            color = axessInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Without an action text the card shows only title, text and pending note; the date row
        // stays hidden even when a start date exists.
        if (started.action != null) {
            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a start date the row shows it and offers to clear it; without one it offers to start today.
                if (date != null) {
                    Text(
                        stringResource(R.string.method_started_on, ukDate(date)),
                        color = axessInk,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Change clears the stored date rather than picking a new one, which brings
                    // back the start-today chip.
                    LinkText(stringResource(R.string.track_change), onClick = { model.setDate(key, null) })
                } else {
                    // Starting records today's date under key through the model.
                    AxessKitChip(started.action, false, onClick = { model.setDate(key, LocalDate.now()) }, role = Role.Button)
                }
            }
        }
        PendingNote(started.pending)
    }
}

@Composable
private fun PillTracker(method: AxessMethod, m: AxessContent.Method, t: AxessTracking) {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    // Today is read once and passed down so every card below agrees on the date.
    val today = LocalDate.now()
    // Marks for this pill only. A pill with no history gets an empty map, so today's mark is null
    // and the card asks the tracker question.
    val marks = t.pillHistory?.get(method) ?: emptyMap()
    val mark = marks[today]
    // Cover is worked out from the whole tracking state for today, not only from this pill's
    // marks.
    val cover = AxessProtection.cover(t, today)
    // Resolved during composition because the click lambdas below are not composable and cannot
    // call stringResource.
    val saved = stringResource(R.string.track_saved)

    // When the viewed pill is not tracked, a card offers to add it; the tracker below is still
    // shown.
    if (method !in t.methods) {
        AxessPressCard(Modifier.padding(bottom = 12.dp), tone = AxessTone.SOFT) {
            BodyText(stringResource(R.string.method_add_to_track))
            AxessKitChip(
                m.text("trackCta"),
                false,
                onClick = { model.toggleMethod(method) },
                modifier = Modifier.padding(top = 6.dp),
                role = Role.Button,
            )
        }
    }

    // The condoms card needs both no cover and a reason; an uncovered state with a null reason
    // shows nothing here.
    if (!cover.covered && cover.reason != null) {
        AxessPressCard(Modifier.padding(bottom = 12.dp), tone = AxessTone.INK) {
            condomsCard(cover)
        }
    }

    AxessPressCard(tone = AxessTone.LILAC) {
        // Today's mark, the taken / forgot / break chips and the run of taken days.
        pillCard(mark, m, model, method, today, marks, nav, saved)
        // The missed-yesterday text shows whenever yesterday has no mark at all; a MISSED or BREAK
        // mark for yesterday hides it.
        if (marks[today.minusDays(1)] == null) BodyText(m.text("pillMissedYesterday"))
    }

    // Only the mini pill gets the hours card and the reminder link.
    if (method == AxessMethod.MINI_PILL) {
        val context = LocalContext.current
        val askPermission = rememberAskNotificationPermission()
        AxessPressCard(Modifier.padding(top = 12.dp), tone = AxessTone.WHITE) {
            hoursCard(m, t, model)
            BodyText(m.text("miniPillWindow"))
            // Opts in to the daily mini-pill reminder and asks for the notification permission.
            LinkText(m.text("miniPillReminder"), onClick = {
                TrackerReminderManager.setOptedIn(context, Reminder.POP, true)
                askPermission()
                nav.toast(saved)
            })
        }
    }
}

/** Condoms cover card: the "until" date when known, then why the user is not protected. */
@Composable
private fun ColumnScope.condomsCard(cover: Cover) {
    // With cover.until set, the title is the until string with that date; with until null it falls
    // back to the plain condoms title.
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
    // The title answers today's mark; with no mark it is the content's tracker question.
    CardTitle(when (mark) {
        null -> method.text("trackerQuestion")
        PillMark.TAKEN -> stringResource(R.string.pill_today_taken)
        PillMark.BREAK -> stringResource(R.string.pill_today_break)
        PillMark.MISSED -> stringResource(R.string.pill_today_forgot)
    })
    if (mark != null) {
        // Change clears today's mark, which brings back the answer chips; date!! relies on the
        // caller passing a date, as PillTracker does with today.
        LinkText(stringResource(R.string.track_change)) { model.setPill(axessMethod, date!!, null) }
    }
    // Chips show when there is no mark or the mark is BREAK, so a break day can still be changed
    // to taken or forgot.
    if (mark != PillMark.TAKEN && mark != PillMark.MISSED) {
        ChipRow(Modifier.padding(top = 12.dp)) {
            AxessKitChip(
                stringResource(R.string.pill_yes_taken),
                selected = false,
                onClick = { model.setPill(axessMethod, date!!, PillMark.TAKEN) { nav.toast(restartBody) } },
                role = Role.Button,
            )
            AxessKitChip(stringResource(R.string.pill_i_forgot), selected = false, onClick = { model.setPill(axessMethod, date!!, PillMark.MISSED) }, role = Role.Button)
            if (axessMethod == AxessMethod.COMBINED_PILL) {
                // The break answer is offered only for the combined pill.
                AxessKitChip(stringResource(R.string.pill_on_break), selected = false, onClick = { model.setPill(axessMethod, date!!, PillMark.BREAK) }, role = Role.Button)
            }
        }
    }
    // The strip is built from the same marks map, and a day without a mark is drawn as NONE;
    // tapping a day opens the log at that date on the pill section.
    axessPillRun(today = date!!, markFor = { d -> when (marks[d]) {
        null -> AxessDayMark.NONE
        PillMark.TAKEN -> AxessDayMark.TAKEN
        PillMark.BREAK -> AxessDayMark.BREAK
        PillMark.MISSED -> AxessDayMark.MISSED
    }}).let { run -> AxessPillRunStrip(run, modifier = Modifier.padding(top = 16.dp), onDayClick = { nav.openLog(it, LogSection.PILL) }) }
}

/** Mini-pill hours card: the hours choice chips and the note for the chosen window. */
@Composable
private fun ColumnScope.hoursCard(method: AxessContent.Method, tracking: AxessTracking, model: AxessTrackingViewModel) {
    Text(method.text("hoursTitle"), color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    BodyText(method.text("hoursText"), Modifier.padding(top = 4.dp), size = 14)
    ChipRow(Modifier.padding(top = 12.dp)) {
        hoursChips(method, tracking, model)
    }
    // Any stored value other than 12 shows the 3-hour note, so a value that is neither 12 nor 3
    // selects no chip and still reads as the 3-hour window.
    BodyText(
        method.text(if (tracking.miniPillHours == 12) "hoursNote12" else "hoursNote3"),
        Modifier.padding(top = 12.dp), size = 14,
    )
}

// ---------------------------------------------------------------------------
//  Mini pill — the 12h/3h window chips.
// ---------------------------------------------------------------------------
@Composable
private fun hoursChips(method: AxessContent.Method, tracking: AxessTracking, model: AxessTrackingViewModel) {
    // Radio-style pair: each chip is selected when the stored hours equal its value, and tapping
    // writes 12 or 3 through the model.
    AxessKitChip(
        label = method.text("hours12"),
        selected = tracking.miniPillHours == 12,
        onClick = { model.setMiniPillHours(12) },
        role = Role.RadioButton,
    )
    AxessKitChip(
        label = method.text("hours3"),
        selected = tracking.miniPillHours == 3,
        onClick = { model.setMiniPillHours(3) },
        role = Role.RadioButton,
    )
}

// ---------------------------------------------------------------------------
//  Patch / ring — a date anchor plus, for the patch, which patch is on.
// ---------------------------------------------------------------------------
@Composable
private fun PatchRingTracker(method: AxessMethod, content: AxessContent.Method, tracking: AxessTracking) {
    val model = LocalAxessTracking.current
    // The anchor date is stored under the method id itself, the same key statusLine reads for the
    // summary row.
    val anchor = tracking.dates[method.id]
    // When next is null, neither date line below is drawn.
    val next = patchRingNext(method, anchor, tracking.patchNumber)

    AxessPressCard(tone = AxessTone.LILAC) {
        DateField(
            label = content.text("dateLabel"),
            date = anchor,
            onChange = { model.setDate(method.id, it) },
        )
        if (method == AxessMethod.PATCH) {
            Text(
                content.text("whichLabel"),
                modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
                color = axessInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            ChipRow {
                // Chip index 0 to 2 is stored as patch number 1 to 3; the chip whose number equals
                // tracking.patchNumber is selected.
                listOf(R.string.patch_first, R.string.patch_second, R.string.patch_third)
                    .forEachIndexed { index, res ->
                        AxessKitChip(
                            label = stringResource(res),
                            selected = tracking.patchNumber == index + 1,
                            onClick = { model.setPatchNumber(index + 1) },
                            role = Role.RadioButton,
                        )
                    }
            }
        }
        // The off line needs an off date in the result; the next line shows whenever any result
        // exists.
        next?.off?.let { DateLine(content.text("offLabel"), it) }
        next?.let { DateLine(content.text("nextLabel"), it.next) }
        BodyText(content.text("trackerNote"), modifier = Modifier.padding(top = 12.dp), size = 13)
        // Only methods with a date reminder in TrackerReminderPlan get the toggle.
        val reminder = TrackerReminderPlan.reminderForDate(method.id)
        if (reminder != null) {
            ReminderToggle(reminder, color = axessInk)
        }
    }
}

// ---------------------------------------------------------------------------
//  Injection — last date, due status and next date.
// ---------------------------------------------------------------------------
@Composable
private fun InjectionTracker(method: AxessContent.Method, tracking: AxessTracking) {
    val model = LocalAxessTracking.current
    // The latest injection is kept under the injection key. Without it state stays null, the card
    // keeps the lilac tone and no status row is drawn.
    val last = tracking.dates["injection"]
    val state: InjectionState? = last?.let { injectionStatus(it, LocalDate.now()) }
    val states = method.states
    // Null means no date has been entered yet. The else branch covers the only remaining status,
    // LATE.
    val tone = when (state?.status) {
        InjectionStatus.DUE -> AxessTone.INK
        InjectionStatus.STARTED, InjectionStatus.FINE, InjectionStatus.SOON -> AxessTone.PETAL
        null -> AxessTone.LILAC
        else -> AxessTone.ROSE
    }
    // The status texts and the reminder toggle use this colour so they stay readable on whichever
    // tone the card takes.
    val contentColor = tone.content
    // Tone and its content colour are passed together, so the content can also frame its edit box
    // for the INK tone.
    AxessPressCard(tone = tone) {
        InjectionTrackerContent(state, states, contentColor, tone, last, model, method)
    }
}

// This part of the tracker screen draws the injection status row, the due and next-date
// texts, the date pickers with their save and cancel actions, and the reminder controls.
@Composable
private fun ColumnScope.InjectionTrackerContent(
    state: InjectionState?,
    states: AxessContent.InjectionStates?,
    color: Color,
    tone: AxessTone,
    date: LocalDate?,
    model: AxessTrackingViewModel,
    method: AxessContent.Method,
) {
    // The status row and texts need both a computed state and content states; without states only
    // the date controls and notes are drawn.
    if (state != null && states != null) {
        val statuses = listOf(
            InjectionStatus.STARTED,
            InjectionStatus.FINE,
            InjectionStatus.DUE,
            InjectionStatus.LATE,
        )
        // SOON has no chip of its own and lights the DUE chip. For example, SOON with three days
        // to due makes DUE the active chip, and the title below reads the due-in string with 3.
        val current = if (state.status == InjectionStatus.SOON) InjectionStatus.DUE else state.status
        val currentIndex = statuses.indexOf(current)
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            statuses.forEachIndexed { index, status ->
                val active = index == currentIndex
                val label = states.of(status).label
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .alpha(if (active) 1f else 0.6f)
                        .clip(CircleShape)
                        .background(if (active) axessPaper else Color.Transparent)
                        .border(axessBorderWidth, if (active) axessInk else color, CircleShape)
                        .padding(vertical = 2.dp)
                        .semantics(mergeDescendants = false) {
                            statusSemantics(active, label, this)
                        },
                    color = if (active) axessInk else color,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        val view = states.of(state.status)
        val title =
            if (state.status == InjectionStatus.SOON) {
                // daysToDue is truncated by toInt before it goes into the string.
                stringResource(R.string.injection_due_in, state.daysToDue.toInt())
            } else {
                view.title
            }
        Text(
            text = title,
            color = color,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        BodyText(view.text, Modifier.padding(top = 4.dp), color)
        // A late injection hides the next-from line and keeps the same 16dp gap with a spacer.
        if (state.status != InjectionStatus.LATE) {
            BodyText(
                stringResource(R.string.injection_next_from, state.due.ukDate(), state.coverEnds.ukDate()),
                Modifier.padding(top = 4.dp, bottom = 16.dp),
                color,
            )
        } else {
            Spacer(Modifier.size(16.dp))
        }
    }
    val askPermission = rememberAskNotificationPermission()
    // Date of a further injection, entered in its own date field below the one above.
    val newDate = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so an open failure dialog does not survive a configuration change, while
    // newDate does.
    val saveFailedDialogShown = remember { mutableStateOf(false) }
    // Remembered once so the same setter lambda is reused across recompositions.
    val showSaveFailedDialog = remember { { shown: Boolean -> saveFailedDialogShown.value = shown } }
    // On the INK tone the edit box gets a paper backing and padding so the field stays readable;
    // other tones leave it unframed.
    val editDateClip = if (tone == AxessTone.INK) axessPaper else Color.Transparent
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(editDateClip)
            .padding(if (tone == AxessTone.INK) 8.dp else 0.dp),
    ) {
        // One DateField control; the LABEL carries the only wording difference.
        DateField(
            label = if (date == null) method.text("dateLabel") else stringResource(R.string.injection_edit_date),
            date = date,
            onChange = { picked ->
                onDateChosen(model, showSaveFailedDialog, askPermission, picked)
            },
            allowFuture = true,
        )
    }
    // Recording another injection is offered only after a latest date exists.
    if (date != null) {
        // Read the restored typed date through from the shared
        // saveable state.
        val typedDate = newDate.value
        // parse reads back the text written by LocalDate.toString, so the round trip yields the
        // same date.
        val chosenDate = typedDate?.let { LocalDate.parse(it) }
        if (chosenDate != null) {
            // A new date is being entered: its field, a save action and a cancel link.
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(axessPaper)
                    .padding(8.dp),
            ) {
                DateField(
                    label = stringResource(R.string.injection_new_date),
                    date = chosenDate,
                    onChange = { picked ->
                        onNewDateChosen(newDate, picked)
                    },
                    allowFuture = true,
                )
            }
            // Saving adds the date with editingLatest false. On success the entry closes and the
            // permission is asked for; on failure the dialog opens and the typed date stays.
            AxessCta(
                text = stringResource(R.string.injection_save_new),
                onClick = {
                    onSaveNewDate(model, chosenDate, askPermission, newDate, saveFailedDialogShown)
                },
                modifier = Modifier.padding(top = 8.dp),
                tone = CtaTone.PAPER,
                false,
            )
            LinkText(
                text = stringResource(R.string.action_cancel),
                color = color,
                onClick = { cancelEditing(newDate) },
            )
        } else {
            // No new date yet: offer to record another injection.
            AxessCta(
                text = stringResource(R.string.injection_record_another),
                onClick = { startRecordingAnother(newDate) },
                modifier = Modifier.padding(top = 8.dp),
                tone = CtaTone.PAPER,
                false,
            )
        }
    }
    // Booking advice once a date is set, then the timing note.
    if (state != null) BodyText(method.text("followUp"), Modifier.padding(top = 12.dp), color, size = 13)
    BodyText(method.text("trackerNote"), Modifier.padding(top = 8.dp), color, size = 13)
    val reminderNote = method.text("reminderNote")
    BodyText(reminderNote, Modifier.padding(top = 12.dp), color, size = 13)
    // The Depo reminder toggle is always shown, with or without a date.
    ReminderToggle(Reminder.DEPO, color)
    // The dialog stays up while the flag is true, and dismissing it goes through
    // dismissSaveFailedDialog.
    if (saveFailedDialogShown.value) {
        // The confirm button and an outside dismiss both clear the same flag.
        AlertDialog(
            onDismissRequest = { dismissSaveFailedDialog(saveFailedDialogShown) },
            confirmButton = { SaveFailedDialogConfirmButton(saveFailedDialogShown) },
            title = { SaveFailedDialogTitle() },
            text = { SaveFailedDialogText() },
        )
    }
}

/** Marks the active status chip as selected; the chip's own text already names [label]. */
private fun statusSemantics(active: Boolean, @Suppress("UNUSED_PARAMETER") label: String, receiver: SemanticsPropertyReceiver) {
    receiver.selected = active
}

/**
 * Saves [picked] as the latest injection (null deletes it). On success the notification
 * permission is asked for (the Depo reminder is opted in); a failed save shows the dialog.
 */
private fun onDateChosen(
    model: AxessTrackingViewModel,
    showDialog: (Boolean) -> Unit,
    askPermission: () -> Unit,
    picked: LocalDate?,
) {
    // Both outcomes are handled only in the callback, so nothing on screen changes until the model
    // reports back.
    model.saveInjection(picked, editingLatest = true) { ok -> if (ok) askPermission() else showDialog(true) }
}

/** A cleared picker ends the entry of a further injection. */
private fun onNewDateChosen(newDate: MutableState<String?>, picked: LocalDate?) {
    // Stores the pick as ISO text. Clearing the field sets null, which hides the new-date field
    // and brings back the record-another button.
    newDate.value = picked?.toString()
}

/** Adds [date] as a further injection; the entry closes once it is saved. */
private fun onSaveNewDate(
    model: AxessTrackingViewModel,
    date: LocalDate,
    askPermission: () -> Unit,
    newDate: MutableState<String?>,
    dialogShown: MutableState<Boolean>,
) {
    model.saveInjection(date, editingLatest = false) { ok ->
        if (ok) {
            newDate.value = null
            askPermission()
        } else {
            dialogShown.value = true
        }
    }
}

private fun cancelEditing(newDate: MutableState<String?>) {
    // Drops the typed date without saving, and the record-another button returns.
    newDate.value = null
}

/** Starts a further injection at today's date (ISO text, as rememberSaveable stores it). */
private fun startRecordingAnother(newDate: MutableState<String?>) {
    // The new field opens at today's date for the user to adjust before saving.
    newDate.value = LocalDate.now().toString()
}

private fun dismissSaveFailedDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun SaveFailedDialogConfirmButton(state: MutableState<Boolean>) {
    TextButton(onClick = { dismissSaveFailedDialog(state) }) { Text(stringResource(R.string.track_ok)) }
}

@Composable
private fun SaveFailedDialogTitle() {
    Text(stringResource(R.string.injection_save_failed_title))
}

@Composable
private fun SaveFailedDialogText() {
    Text(stringResource(R.string.injection_save_failed_body))
}

/**
 * The fitted date of a long-acting method, and the date it should be changed by, with the change-by
 * reminder and a late / soon notice once a change-by date is set.
 */
@Composable
private fun FittedAndChangeBy(
    method: AxessMethod,
    m: AxessContent.Method,
    t: AxessTracking,
) {
    val model = LocalAxessTracking.current
    AxessPressCard(Modifier.padding(bottom = 12.dp), AxessTone.WHITE) {
        // The fitted date cannot be in the future; it is stored under the key AxessDates.fitted
        // gives for this method.
        DateField(
            m.text("fittedLabel"),
            t.dates[AxessDates.fitted(method)],
            { model.setDate(AxessDates.fitted(method), it) },
            allowFuture = false,
        )
        // fittedNote is read from texts directly, so a missing entry just leaves the note out.
        m.texts["fittedNote"]?.let { note ->
            BodyText(note, Modifier.padding(top = 8.dp), size = 13)
        }
    }
    AxessPressCard(tone = AxessTone.LILAC) {
        // The change-by key is the same one statusLine reads for implant and coil rows.
        val changeBy = t.dates[AxessDates.changeBy(method)]
        DateField(
            m.text("changeByLabel"),
            changeBy,
            { model.setDate(AxessDates.changeBy(method), it) },
        )
        BodyText(m.text("changeBy"), Modifier.padding(top = 12.dp), size = 13)
        // Only methods listed in changeByReminders get a reminder toggle.
        TrackerReminderPlan.changeByReminders[method]?.let { reminder ->
            ReminderToggle(reminder, axessInk)
        }
        if (changeBy != null) {
            // Warn once the change-by date has passed or is close.
            when (MethodChange.status(changeBy, LocalDate.now())) {
                MethodChange.Status.LATE -> BodyText(
                    stringResource(R.string.method_change_late),
                    Modifier.padding(top = 6.dp),
                    size = 14,
                    bold = true,
                )
                MethodChange.Status.SOON -> BodyText(
                    stringResource(R.string.method_change_soon),
                    Modifier.padding(top = 6.dp),
                    size = 14,
                    bold = true,
                )
                MethodChange.Status.FINE -> {}
            }
        }
    }
}

/**
 * Opt-in switch for a built-in reminder. The switch follows changes to the stored
 * reminder preferences; turning it on also asks for the notification permission.
 */
@Composable
fun ReminderToggle(reminder: Reminder, color: Color) {
    val context = LocalContext.current
    // Remembered per context, so the same preferences object is used to register and to unregister
    // the listener.
    val preferences = remember(context) {
        context.getSharedPreferences("axess_tracker_reminders", Context.MODE_PRIVATE)
    }
    val askNotificationPermission = rememberAskNotificationPermission()
    // Read once when the toggle enters composition; later updates come from the listener and from
    // the row's own clicks.
    var optedIn by remember { mutableStateOf(TrackerReminderManager.isOptedIn(context, reminder.id)) }

    // Keep the switch in sync when the opt-in is changed elsewhere.
    DisposableEffect(preferences, reminder) {
        // The listener ignores which key changed and re-reads the opt-in on any change to this
        // preferences file.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            optedIn = TrackerReminderManager.isOptedIn(context, reminder.id)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose, or when preferences or reminder change, leaves no listener
        // behind for a toggle that is gone.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // The whole row is one toggleable with the switch role and a 48dp minimum height. Turning it
    // on writes the opt-in, updates the local state at once, then asks for the notification
    // permission. Turning it off asks for nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .toggleable(
                value = optedIn,
                role = Role.Switch,
                onValueChange = { checked ->
                    TrackerReminderManager.setOptedIn(context, reminder, checked)
                    optedIn = checked
                    if (checked) askNotificationPermission()
                },
            )
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.method_remind_me),
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The switch gets no change handler, so taps go through the row's toggleable.
        AxessSwitch(optedIn, null)
    }
    // Shown when this reminder is opted in here but NotificationPreferences reports it as
    // disabled.
    if (optedIn && !NotificationPreferences.isEnabled(context, reminder.id)) {
        BodyText(stringResource(R.string.method_reminders_off_in_profile), color = color, size = 12)
    }
}

/** Monthly thread check card. */
@Composable
private fun ThreadCheck(method: AxessMethod, check: AxessContent.ThreadCheck) {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    // Whether the check was started, and the answer given ("ok", "different" or "later").
    val checked = rememberSaveable { mutableStateOf(false) }
    val answer = rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved here because the chip callbacks are not composable; the same text serves as the
    // toast and as the later note.
    val toast = stringResource(R.string.threads_remind_month_toast)
    AxessPressCard(Modifier.padding(top = 12.dp), AxessTone.WHITE) {
        ThreadCheckContent(check, checked, toast, answer, model, method, nav)
    }
}

// Body of the thread-check card: its question, the choices under it and the note shown for each answer.
@Composable
private fun ColumnScope.ThreadCheckContent(
    check: AxessContent.ThreadCheck,
    checkedState: MutableState<Boolean>,
    toastMonth: String,
    answerState: MutableState<String?>,
    model: AxessTrackingViewModel,
    method: AxessMethod,
    nav: AxessNav,
) {
    // Delegated locals, so the chip callbacks write straight into ThreadCheck's saveable states.
    var checked by checkedState
    var answer by answerState
    CardTitle(check.title)
    BodyText(check.intro, modifier = Modifier.padding(top = 4.dp), size = 14)
    // The card moves through three steps: the check-now button, then the lines and three answers,
    // then the note for the answer. Once answer is set, the first two steps no longer show.
    if (!checked && answer == null) AxessCta(stringResource(R.string.threads_check_now), { checked = true }, modifier = Modifier.padding(top = 12.dp), tone = CtaTone.PAPER)
    if (checked && answer == null) {
        Text(stringResource(R.string.threads_fine_if), color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp))
        AxessBullets(check.lines.map { it.text })
        ChipRow(modifier = Modifier.padding(top = 12.dp)) {
            // OK and different set the answer locally and call model.threadCheck in the same
            // click, without waiting for the model.
            AxessKitChip(stringResource(R.string.threads_all_fine), false, { answer = "ok"; model.threadCheck(method, ThreadMark.OK) }, role = Role.Button)
            AxessKitChip(stringResource(R.string.threads_feels_different), false, { answer = "different"; model.threadCheck(method, ThreadMark.DIFFERENT) }, role = Role.Button)
            // later is set only inside the callback of remindThreadsInAMonth, so the answers stay
            // on screen until the model calls back.
            AxessKitChip(stringResource(R.string.threads_remind_month), false, { model.remindThreadsInAMonth(method) { answer = "later"; nav.toast(toastMonth) } }, role = Role.Button)
        }
    }
    // These strings must match the ones the chips set; any other value shows no note.
    when (answer) {
        "different" -> Column(
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(axessLilacTone).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BodyText(check.different)
            BodyText(check.pregnant)
            AxessPrimaryCta(stringResource(R.string.action_book_face_to_face), onClick = { nav.act("book") })
            AxessPrivateNote()
        }
        "later" -> BodyText(toastMonth, modifier = Modifier.padding(top = 12.dp), color = axessMutedInk)
        "ok" -> BodyText(check.okNote, modifier = Modifier.padding(top = 12.dp), color = axessMutedInk)
    }
}

// Help section of a method: intro and cards, optionally filtered to the given mini-pill hours.
@Composable
private fun Help(method: AxessContent.Method, miniPillHours: Int? = null) {
    val help = method.help ?: return
    val nav = LocalAxessNav.current
    Spacer(Modifier.size(24.dp))
    AxessSection(help.title)
    help.intro?.let { BodyText(it, Modifier.padding(bottom = 12.dp), color = axessMutedInk, size = 14) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With miniPillHours null every card shows; otherwise only cards whose showsFor accepts
        // the hours.
        help.cards.filter { miniPillHours == null || it.showsFor(miniPillHours) }.forEach { card ->
            AxessPressCard(tone = AxessTone.WHITE) {
                Text(
                    card.title,
                    color = axessInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Steps whose id ends with .urgent are pulled out, keeping their order, and drawn
                // after the others as urgent steps.
                val (urgent, normal) = card.steps.partition { it.id.endsWith(".urgent") }
                // Coil help uses bullets; every other tracker numbers its steps.
                if (method.tracker == "coil") AxessBullets(normal.map { it.text })
                else NumberedSteps(normal.map { it.text })
                urgent.forEach { UrgentStep(it.text) }
                // The link is only shown when it has a URL to open.
                card.link?.let { link ->
                    link.url?.let { url ->
                        LinkText(link.label, onClick = { nav.openUrl(url) })
                        // The link's pending note is drawn only together with the link.
                        PendingNote(link.pending)
                    }
                }
                // An urgent line without an article falls back to the emergency-contraception
                // article.
                card.urgent?.let { UrgentLine(it.text, it.link.label, it.link.article ?: "emergency-contraception") }
            }
        }
    }
}

@Composable
private fun Unsure(method: AxessContent.Method) {
    val unsure = method.unsure ?: return
    val nav = LocalAxessNav.current
    AxessPressCard(modifier = Modifier.padding(top = 12.dp), tone = AxessTone.LILAC) {
        UnsureContent(unsure, nav)
        // The link's pending note sits under the card body, inside the same card.
        PendingNote(unsure.link.pending)
    }
}

// Card body shown for the "unsure" answer: title, text and an outbound link button.
@Composable
private fun ColumnScope.UnsureContent(unsure: AxessContent.Unsure, nav: AxessNav) {
    CardTitle(unsure.title, size = 16)
    BodyText(unsure.text, Modifier.padding(top = 4.dp))
    AxessCta(
        "${unsure.link.label} ↗",
        onClick = { unsure.link.url?.let { nav.openUrl(it) } },
        modifier = Modifier.padding(top = 12.dp),
        tone = CtaTone.PAPER,
        false,
    )
}

/**
 * Renders an [AxessContent.Article]: heading sections, bullet lists, action buttons,
 * a more link, the pending note and the source.
 */
@Composable
fun ContentArticleScreen(id: String) {
    val item = rememberContent().article(id)
    if (item == null) {
        // An unknown id still draws a page, titled not found and with no body.
        AxessPage(stringResource(R.string.track_not_found)) {}
        return
    }
    AxessPage(title = item.title, intro = item.summary, art = item.art) {
        for (section in item.sections) {
            // A section without a heading adds its bullets straight under the previous section.
            section.heading?.let { AxessSection(it, Modifier.padding(top = 12.dp)) }
            AxessBullets(section.lines.map { it.text }, Modifier.padding(bottom = 12.dp))
        }
        ActionButtons(item.actions, Modifier.padding(top = 12.dp))
        // The more link needs both the link and its URL.
        item.more?.let { more ->
            more.url?.let { MoreLink(more.label, it) }
        }
        PendingNote(item.pending)
        SourceNote(item.source)
    }
}
