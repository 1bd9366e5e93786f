/*
 * Builds the Home tab from the current tracking record and today's date, and leaves every decision
 * to HomeToday. The record comes from LocalAxessTracking as lifecycle-aware state and is turned
 * into a headline, a list of due cards and an optional next-bleed guess. HomeScreen lays out the
 * fixed parts: date kicker, record button, quick-log chips, tile grid and urgent note. It hands
 * each due card to DueCardView, which picks that card's tone, text and target. Taps either move
 * through LocalAxessNav or write through the tracking model and then show a toast, so both
 * composition locals must be provided above this screen.
 */
package com.welrarix.axess.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Signpost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessInterest
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.InjectionStatus
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.ProtectionStatus
import com.welrarix.axess.core.data.ThreadReminderConsent
import com.welrarix.axess.core.data.ThreadReminderSettingsStore
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.designsystem.AxessArt
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessKicker
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPressTile
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.feature.track.BodyText
import com.welrarix.axess.feature.track.CardTitle
import com.welrarix.axess.feature.track.ChipRow
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.feature.track.LocalAxessTracking
import com.welrarix.axess.feature.track.LogSection
import com.welrarix.axess.feature.track.protectionReason
import com.welrarix.axess.feature.track.rememberContent
import com.welrarix.axess.feature.track.ukDate
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import java.time.LocalDate

/**
 * The Home tab: kicker + headline, record CTA, quick chips, the due cards, the tile grid, and the
 * bleed-guess line.
 *
 * A view of [HomeToday]: the decisions live there; this composable lays them out and routes each
 * action through [LocalAxessNav].
 */
@Composable
fun HomeScreen(interests: Set<AxessInterest>, ageGroup: String? = null) {
    // The tracking model holds the tracking flow read below, and the setPrep and setPill writers
    // that the due cards call.
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val context = LocalContext.current
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen does not pick up tracking updates while it is in the background.
    val tracking by model.tracking.collectAsStateWithLifecycle()
    // While tracking is still null, t falls back to a default AxessTracking, so the headline and
    // bleed guess can be computed on the first frame.
    val t = tracking ?: AxessTracking()
    // Today is read once per composition and passed to every HomeToday call and log action, so all
    // parts of the screen agree on the date.
    val today = LocalDate.now()

    // Thread-check gate: on only when all three agree: the user granted consent, the master reminders
    // switch is on, and the thread-check notification category is on. Re-read whenever the tracking changes.
    val threadReminderOk = remember(t) {
        // Because t is the only remember key, changing consent or a notification switch alone does
        // not recompute this flag; it only updates when a new tracking value arrives. The && chain
        // stops at the first check that fails.
        ThreadReminderSettingsStore.get(context).settings.value.consent == ThreadReminderConsent.YES &&
            NotificationPreferences.remindersEnabled(context) &&
            NotificationPreferences.isCategoryEnabled(context, NotificationPreferences.Category.THREAD_CHECK)
    }

    // The headline is computed even from the default record, so it shows before the real data
    // loads.
    val headline = HomeToday.headline(t, interests, today)
    // This checks tracking, not t, so no due cards are built from the default record; the list
    // stays empty until real data has arrived.
    val cards = if (tracking == null) emptyList() else HomeToday.cards(t, interests, today, threadReminderOk, ageGroup)

    // Background is applied before verticalScroll, so it fills the visible area. The tab-bar and
    // side padding come after it, so they sit inside the scrolled content and scroll with it.
    Column(
        Modifier
            .fillMaxSize()
            .background(axessPaper)
            .verticalScroll(rememberScrollState())
            .tabBarPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 32.dp)
            .testTag("home"),
    ) {
        Column(Modifier.padding(top = 4.dp, bottom = 16.dp)) {
            // The kicker is today's date formatted by ukDate.
            AxessKicker(ukDate(today))
            // This when covers all four HomeHeadline cases, so adding a new case means adding a
            // branch here.
            val headlineText = when (headline) {
                is HomeHeadline.BleedDay -> stringResource(R.string.home_headline_bleed_day, headline.day)
                // BleedToday and Hello are singletons and need no format argument; BleedDay passes
                // its day number into the string.
                HomeHeadline.BleedToday -> stringResource(R.string.home_headline_bleed_today)
                is HomeHeadline.BleedIn -> pluralStringResource(
                    R.plurals.home_headline_bleed_in, headline.days, headline.days,
                )
                // For BleedIn, days is passed twice: first as the quantity that picks the plural
                // form, then as the format argument. So days = 1 uses the "one" form and days = 3
                // uses the "other" form.
                HomeHeadline.Hello -> stringResource(R.string.home_headline_hello)
            }
            AxessHeadline(headlineText)
        }

        // This opens the log for today without a section, unlike the chips below.
        AxessCta(stringResource(R.string.home_record_today), onClick = { nav.openLog(today) })

        ChipRow(Modifier.padding(top = 10.dp)) {
            // QUICK's order sets the chip order. Each chip is a shortcut rather than a toggle, so
            // selected is fixed at false, and a tap opens today's log at that chip's section.
            for ((label, section) in QUICK) {
                AxessKitChip(stringResource(label), selected = false, onClick = { nav.openLog(today, section) })
            }
        }

        // The due cards; each routes to its own screen.
        Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards are drawn in the order HomeToday returns them.
            for (card in cards) DueCardView(card, t, today)
        }

        // The tile grid, two per row.
        Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // chunked(2) pairs the tiles in declaration order. If there is an odd number, the last
            // row holds one tile, and its weight(1f) stretches it across the whole row.
            for (chunk in HomeTile.entries.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (tile in chunk) {
                        // A tile with an action goes through nav.act; any other tile is pushed to
                        // its destination. The vector icon is only set for the four tiles named
                        // below, and iconRes comes from the tile's art when AxessArt has a
                        // drawable for it.
                        AxessPressTile(
                            label = stringResource(tile.labelRes),
                            onClick = { tile.action?.let(nav::act) ?: nav.push(tile.destination) },
                            modifier = Modifier.weight(1f).testTag("home-${tile.name}"),
                            tone = tile.tone,
                            iconRes = tile.art?.let(AxessArt::drawableOrNull),
                            icon = when (tile) {
                                HomeTile.DIARY -> Icons.Outlined.Book
                                HomeTile.SERVICES -> Icons.Outlined.Apartment
                                HomeTile.CHAT -> Icons.Outlined.Forum
                                HomeTile.GUIDES -> Icons.Outlined.Signpost
                                else -> null
                            },
                        )
                    }
                }
            }
        }

        // onClick is null, so the urgent note card does not respond to taps.
        AxessPressCard(
            modifier = Modifier.padding(top = 24.dp),
            tone = AxessTone.SOFT,
            onClick = null,
            false,
        ) {
            // The note sits in the same SOFT card style as the need-to-knows card, but it has no
            // tap target.
            UrgentNoteContent()
        }

        // The next bleed guess, when there is one.
        HomeToday.nextBleedGuess(t, interests, today)?.let { guess ->
            Text(
                text = stringResource(R.string.home_bleed_guess, ukDate(guess)),
                color = axessMutedInk,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            )
        }
    }
}

/** One card per due item, each routing to its own screen. */
@Composable
private fun DueCardView(card: DueCard, t: AxessTracking, today: LocalDate) {
    // Each card reads nav and model itself, because its buttons either navigate or write tracking
    // data directly.
    val nav = LocalAxessNav.current
    val model = LocalAxessTracking.current
    val content = rememberContent()
    // The toast text is resolved here because stringResource is composable and cannot be called
    // inside the onClick lambdas below.
    val saved = stringResource(R.string.track_saved)
    // Each DueCard case fixes its own tone, content and target. Cases with data, such as
    // ProtectionStatus or Injection, read it from the card.
    when (card) {
        is DueCard.ProtectionStatus -> {
            val p = card.protection
            // details opens the card's method screen when the protection has a method, for example
            // Routes.method for a method with id "patch". With no method it falls back to the
            // general "contraception" route.
            val details = {
                val m = p.method
                val route = m?.let { Routes.method(it.id) } ?: "contraception"
                nav.push(route)
            }
            // Tone tracks urgency: PETAL when protected, ROSE while building up, INK when
            // unprotected and WHITE when unknown. Only BUILDING and UNPROTECTED use details; the
            // other two always open "contraception".
            when (p.status) {
                ProtectionStatus.PROTECTED -> AxessPressCard(tone = AxessTone.PETAL, onClick = { nav.push("contraception") }) {
                    ProtectedContent()
                }
                ProtectionStatus.BUILDING -> AxessPressCard(tone = AxessTone.ROSE, onClick = details) {
                    // The ink card below overrides the kicker colour, as it needs paper-coloured text.
                    AxessKicker(stringResource(R.string.home_building_up))
                    // The title names the date protection arrives when until is known; otherwise
                    // it just says to use condoms for now.
                    CardTitle(p.until?.let { stringResource(R.string.protection_condoms_until, ukDate(it)) } ?: stringResource(R.string.home_condoms_for_now))
                    BodyText(stringResource(R.string.home_building_line, protectionReason(p.reason)), Modifier.padding(top = 4.dp), size = 14)
                }
                // On the INK tone, every text in this card is given axessPaper so it stays
                // readable.
                ProtectionStatus.UNPROTECTED -> AxessPressCard(tone = AxessTone.INK, onClick = details) {
                    AxessKicker(stringResource(R.string.home_not_protected), color = axessPaper)
                    // Lead with the date protection returns, if known; otherwise just "use condoms for now".
                    CardTitle(
                        p.until?.let { stringResource(R.string.protection_condoms_until, ukDate(it)) }
                            ?: stringResource(R.string.home_condoms_for_now),
                        color = axessPaper,
                    )
                    BodyText(stringResource(R.string.protection_not_protected, protectionReason(p.reason)), Modifier.padding(top = 4.dp), color = axessPaper, size = 14)
                    // The emergency wording comes from the loaded content, not from string
                    // resources.
                    BodyText(stringResource(R.string.home_had_sex_without_condom, content.emergency.text), Modifier.padding(top = 4.dp), color = axessPaper, size = 14)
                }
                ProtectionStatus.UNKNOWN -> AxessPressCard(tone = AxessTone.WHITE, onClick = { nav.push("contraception") }) {
                    AreYouProtectedContent()
                }
            }
        }
        // This card opens the info route.
        DueCard.NeedToKnows -> AxessPressCard(tone = AxessTone.SOFT, onClick = { nav.push(Routes.info()) }) {
            NeedToKnowsContent()
        }
        // This card opens the general contraception screen.
        DueCard.WhichMethod -> AxessPressCard(tone = AxessTone.LILAC, onClick = { nav.push("contraception") }) {
            WhichMethodContent()
        }
        is DueCard.Threads -> AxessPressCard(
            tone = AxessTone.WHITE,
            onClick = { nav.push(Routes.method(card.method.id)) },
        ) {
            // content.method can return null, and then the title falls back to an empty string;
            // the same holds for the other method-text cards below.
            val m = content.method(card.method)
            CardTitle(m?.text("homeThreads") ?: "")
            BodyText(stringResource(R.string.home_threads_line), Modifier.padding(top = 4.dp), size = 14)
        }
        is DueCard.ChangeSoon -> AxessPressCard(
            tone = AxessTone.ROSE,
            onClick = { nav.push(Routes.method(card.method.id)) },
        ) {
            val m = content.method(card.method)
            // The change-by date is shown in the line below the method's own title text.
            CardTitle(m?.text("homeChangeSoon") ?: "")
            BodyText(stringResource(R.string.home_change_by_line, ukDate(card.changeBy)), Modifier.padding(top = 4.dp), size = 14)
        }
        is DueCard.PatchRing -> AxessPressCard(
            tone = if (card.method.id == "patch") AxessTone.ROSE else AxessTone.LILAC,
            onClick = { nav.push(Routes.method(card.method.id)) },
        ) {
            val m = content.method(card.method)
            // card.off picks the content key: "homeOff" for the off stage and "homeNew" for the
            // new-item stage. The patch card is ROSE and other cards of this type are LILAC.
            CardTitle(m?.text(if (card.off) "homeOff" else "homeNew") ?: "")
            BodyText(stringResource(R.string.home_update_dates), Modifier.padding(top = 4.dp), size = 14)
        }
        // The button records prep as taken for today and shows a toast without leaving Home.
        DueCard.Prep -> AxessPressCard(tone = AxessTone.LILAC) {
            CardTitle(stringResource(R.string.home_prep_today))
            AxessCta(stringResource(R.string.pill_yes_taken), onClick = {
                model.setPrep(today, true); nav.toast(saved)
            }, modifier = Modifier.padding(top = 12.dp))
        }
        is DueCard.Pill -> AxessPressCard(tone = AxessTone.LILAC) {
            val m = content.method(card.method)
            // The title is the method's own "taken today" text from content.
            CardTitle(m?.text("homeTakenToday") ?: "")
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Yes" marks today's pill as TAKEN and stays on Home with a toast.
                AxessCta(
                    stringResource(R.string.home_pill_yes),
                    onClick = { model.setPill(today, PillMark.TAKEN); nav.toast(saved) },
                    modifier = Modifier.weight(1f),
                )
                // "Forgot" marks today as MISSED first, then opens the method screen so the user
                // can see what to do next.
                AxessCta(
                    stringResource(R.string.pill_i_forgot),
                    onClick = { model.setPill(today, PillMark.MISSED); nav.push(Routes.method(card.method.id)) },
                    modifier = Modifier.weight(1f),
                    tone = CtaTone.PAPER,
                    false,
                )
            }
        }
        is DueCard.Injection -> {
            val s = card.state
            // Only LATE switches the card to the dark INK tone; DUE and every other status stay
            // ROSE.
            val late = s.status == InjectionStatus.LATE
            AxessPressCard(
                tone = if (late) AxessTone.INK else AxessTone.ROSE,
                onClick = { nav.push(Routes.method("injection")) },
            ) {
                // Only read when late, so it is always axessPaper where it is used.
                val textColor = if (late) axessPaper else Color.Unspecified
                // Any status other than LATE or DUE uses the "soon" text, with daysToDue converted
                // by toInt for the format argument.
                CardTitle(
                    when (s.status) {
                        InjectionStatus.LATE -> stringResource(R.string.home_injection_late)
                        InjectionStatus.DUE -> stringResource(R.string.home_injection_due)
                        else -> stringResource(R.string.home_injection_soon, s.daysToDue.toInt())
                    },
                    color = if (late) axessPaper else axessInk,
                )
                BodyText(
                    when (s.status) {
                        InjectionStatus.LATE -> stringResource(R.string.home_injection_late_line)
                        // The DUE line shows when cover ends, and the "soon" line shows both the
                        // due date and the cover end.
                        InjectionStatus.DUE -> stringResource(R.string.home_injection_due_line, ukDate(s.coverEnds))
                        else -> stringResource(R.string.home_injection_soon_line, ukDate(s.due), ukDate(s.coverEnds))
                    },
                    Modifier.padding(top = 4.dp),
                    color = if (late) textColor else axessInk, size = 14,
                )
            }
        }
        // The youth card opens the services route.
        DueCard.Youth -> AxessPressCard(tone = AxessTone.BLUSH, onClick = { nav.push("services") }) {
            YouthContent()
        }
        is DueCard.StiTest -> AxessPressCard(tone = AxessTone.PETAL, onClick = { nav.push("diary") }) {
            CardTitle(stringResource(R.string.home_sti_test_title))
            // The test date is stored as an epoch day and turned back into a LocalDate before
            // formatting.
            BodyText(stringResource(R.string.home_sti_test_line, ukDate(LocalDate.ofEpochDay(card.entry.epochDay))), Modifier.padding(top = 4.dp), size = 14)
        }
    }
}

/** Quick-log chips: label resource to the log section it opens. */
private val QUICK: List<Pair<Int, LogSection>> = listOf(
    R.string.home_quick_bleeding to LogSection.BLEEDING,
    R.string.home_quick_pain to LogSection.PAIN,
    R.string.home_quick_feelings to LogSection.FEELINGS,
    R.string.home_quick_sex to LogSection.SEX,
)

/**
 * These content helpers are ColumnScope extensions, so they can only be called inside a
 * column-scoped content lambda, such as AxessPressCard's.
 */
@Composable
private fun ColumnScope.UrgentNoteContent() {
    // The urgent note is body text only, with no title.
    BodyText(text = stringResource(R.string.home_urgent_note), size = 14)
}

@Composable
private fun ColumnScope.ProtectedContent() {
    // The protected card uses a kicker, a title and a line; it is the only one of these helpers
    // with a kicker.
    AxessKicker(text = stringResource(R.string.home_protected))
    CardTitle(text = stringResource(R.string.home_protected_title))
    BodyText(
        text = stringResource(R.string.home_protected_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.AreYouProtectedContent() {
    // This is the prompt shown when the protection status is UNKNOWN.
    CardTitle(text = stringResource(R.string.home_are_you_protected))
    BodyText(
        text = stringResource(R.string.home_are_you_protected_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.NeedToKnowsContent() {
    // Like the helpers below, this uses a title plus a 14-size line with a 4dp top gap, the same
    // as the inline cards above.
    CardTitle(text = stringResource(R.string.home_need_to_knows))
    BodyText(
        text = stringResource(R.string.home_need_to_knows_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.WhichMethodContent() {
    // This is the prompt for choosing a method, shown on the LILAC card.
    CardTitle(text = stringResource(R.string.home_which_method))
    BodyText(
        text = stringResource(R.string.home_which_method_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.YouthContent() {
    // This is the content of the youth card, which opens services.
    CardTitle(text = stringResource(R.string.home_youth_title))
    BodyText(
        text = stringResource(R.string.home_youth_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}
