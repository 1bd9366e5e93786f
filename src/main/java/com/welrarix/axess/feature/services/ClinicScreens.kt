/*
 * Builds the clinic finder, the clinic detail page and the services overview as Compose screens.
 * ClinicsScreen asks the view model to load clinics and filters them by region. The region is
 * either the one saved at onboarding or one picked on screen, and a pick is also written back to
 * the onboarding store. The filtered clinics are grouped through ClinicKind using a review
 * snapshot that is loaded once, and each row passes the clinic id to onOpen. ClinicPage uses the
 * same snapshot to classify one clinic, and ClinicOpeningHours renders its timetable.
 */
package com.welrarix.axess.feature.services

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.R
import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.LoadState
import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.data.OnboardingStore
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessKitMap
import com.welrarix.axess.designsystem.AxessListRow
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrivateNote
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.feature.track.AxessPage
import com.welrarix.axess.feature.track.BodyText
import com.welrarix.axess.feature.track.ChipRow
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.feature.track.MoreLink
import com.welrarix.axess.feature.track.SourceNote
import com.welrarix.axess.feature.track.rememberContent
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import java.net.URLEncoder
import kotlinx.coroutines.launch

// Loaded once; null when the snapshot can't be read.
private val snapshot: ClinicReviewSnapshot? by lazy {
    // The first read of snapshot runs this initializer, and runCatching turns any exception from
    // load into null. Because lazy keeps whatever the initializer returned, a failed load stays
    // null for the life of the process and is never retried.
    runCatching { ClinicReviewSnapshot.load() }.getOrNull()
}

/**
 * Looks up the label for a region id, and callers treat a null result as "no region filter". A
 * null id, or an id not in AppConstants.regions, returns null, so the screen then lists clinics
 * from every region.
 */
private fun regionLabel(id: String?): String? =
    AppConstants.regions.firstOrNull { it.id == id }?.label

/** Clinic finder: region chips and clinics grouped by who they serve. */
@Composable
fun ClinicsScreen(vm: ServicesViewModel, onOpen: (Int) -> Unit) {
    // Two values are read on one line: the content lookup gives phone numbers and named links, and
    // the nav object opens URLs and runs named actions.
    val content = rememberContent(); val nav = LocalAxessNav.current
    val context = LocalContext.current
    // The onboarding store is reached through the application object, so the screen shares the
    // store instance that onboarding wrote to.
    val store = (context.applicationContext as AxessApplication).onboardingStore
    // Until the store emits, a default OnboardingState stands in, so the first frames use its
    // regionId and ageGroup.
    val onboarding by store.state.collectAsStateWithLifecycle(initialValue = OnboardingState())
    val scope = rememberCoroutineScope()
    // Start on the region saved at onboarding; a pick made here overrides it.
    var pickedRegion by rememberSaveable { mutableStateOf<String?>(null) }
    // touched separates "never picked" from "picked nothing". For example, if onboarding saved
    // region A and the user taps A, pickedRegion becomes null and touched becomes true. region is
    // then null and every clinic shows; without touched, the screen would fall back to A. Both
    // values survive configuration changes through rememberSaveable.
    var touched by rememberSaveable { mutableStateOf(false) }
    val region = if (touched) pickedRegion else onboarding.regionId

    // A Unit key makes load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    AxessPage(
        title = stringResource(R.string.clinics_title),
        intro = stringResource(R.string.clinics_where),
        art = "icons/clinic-finder",
    ) {
        // Region picker; tapping the selected region clears it.
        ChipRow {
            // Each chip works as one option of a radio group. Tapping the selected chip clears the
            // region and tapping another chip switches to it. The new value shows at once through
            // local state, while the store write runs in the composition's coroutine scope.
            AppConstants.regions.forEach { item ->
                AxessKitChip(
                    label = item.label,
                    selected = region == item.id,
                    onClick = {
                        val next = if (region == item.id) null else item.id
                        pickedRegion = next; touched = true
                        scope.launch { store.setRegionQuietly(next) }
                    },
                    role = Role.RadioButton,
                )
            }
        }
        // Only Loaded and Failed get their own UI. Every other LoadState shows the spinner.
        when (val s = vm.state) {
            is LoadState.Loaded -> {
                // The local val hides the top-level function of the same name, so later lines in
                // this branch use the label string.
                val regionLabel = regionLabel(region)
                // Clinics are matched on their region label, ignoring case, not on the region id.
                // When the label is null, every loaded clinic is kept.
                val clinics = s.value.filter { regionLabel == null || it.region.equals(regionLabel, ignoreCase = true) }
                // Clinics grouped by who they serve; the group meant for the
                // member's age gets a tag.
                val groups = ClinicKind.groupedForAge(clinics, snapshot, onboarding.ageGroup)
                // This message shows both when nothing was loaded and when the region filter or
                // grouping leaves no clinics.
                if (groups.isEmpty()) {
                    BodyText(stringResource(R.string.clinics_none_in_area), Modifier.padding(top = 24.dp))
                }
                // Each group becomes a titled section. The tag slot is passed only for the kind
                // that isForYou picks for the stored age group.
                groups.forEach { (kind, list) ->
                    AxessSection(stringResource(kind.labelRes), Modifier.padding(top = 24.dp),
                        info = if (ClinicKind.isForYou(kind, onboarding.ageGroup)) {
                            forYouTagSlot
                        } else {
                            null
                        })
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        list.forEach { clinic ->
                            // Youth clinics are listed by their place name.
                            val display = if (kind == ClinicKind.YOUTH) {
                                // Youth clinics show the result of placeName on their name. Other
                                // kinds show the clinic name unchanged.
                                ClinicKind.placeName(clinic.name)
                            } else {
                                clinic.name
                            }
                            // The row line joins only the non-blank parts with ", ". A blank
                            // postcode leaves just the address, and if both parts are blank the
                            // line is empty.
                            AxessListRow(
                                title = display,
                                line = listOf(clinic.quickAddress, clinic.postcode).filter { it.isNotBlank() }.joinToString(", "),
                                onClick = { onOpen(clinic.id) },
                            )
                        }
                    }
                }
            }
            is LoadState.Failed -> ClinicsLoadError(onRetry = vm.retryAction()) { nav.openUrl("https://www.clinic-service.example/") }
            else -> Row(Modifier.fillMaxWidth().padding(top = 32.dp), horizontalArrangement = Arrangement.Center) {
                // This spinner is shown while the state is neither Loaded nor Failed.
                CircularProgressIndicator(color = axessGrape)
            }
        }
        // The card about services outside the area sits below the list whatever the load state is.
        AxessPressCard(Modifier.padding(top = 24.dp), AxessTone.SOFT, null, false) {
            BodyText(stringResource(R.string.clinics_outside), size = 14)
            LinkText(stringResource(R.string.clinics_nhs_services)) { nav.openUrl(content.link("nhsSexualHealth")) }
        }
    }
}

/** Clinic detail: address, call and directions, opening hours. */
@Composable
fun ClinicPage(clinic: Clinic) {
    val content = rememberContent(); val nav = LocalAxessNav.current
    // Keying remember on clinic means ClinicKind.of runs again only when a different clinic is
    // passed in. It uses the same lazily loaded snapshot as the list screen.
    val kind = remember(clinic) { ClinicKind.of(clinic, snapshot) }
    // The title follows the list's naming: youth clinics are titled with the place name inside a
    // formatted string.
    val title = if (kind == ClinicKind.YOUTH) {
        stringResource(R.string.clinics_youth_title, ClinicKind.placeName(clinic.name))
    } else {
        clinic.name
    }
    AxessPage(
        title = title,
        intro = stringResource(kind.labelRes),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Outlined.Place, null, Modifier.size(18.dp).padding(top = 2.dp), tint = axessInk)
            // The address line is built the same way as the list row: non-blank parts joined with
            // ", ".
            BodyText(listOf(clinic.quickAddress, clinic.postcode).filter { it.isNotBlank() }.joinToString(", "))
        }
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The shared appointments number is used first. The clinic's own phone is used only
            // when that number is blank.
            val phoneLine = content.phone.appointments.ifBlank { clinic.phone }
            ClinicButton(stringResource(R.string.clinics_call_to_book), Icons.Outlined.Call, AxessTone.PETAL, Modifier.weight(1f)) {
                // Only spaces are removed before building the tel: URI, so "01 23" becomes
                // "tel:0123" and any other characters stay as they are.
                nav.openUrl("tel:" + phoneLine.replace(" ", ""))
            }
            ClinicButton(stringResource(R.string.clinics_directions), Icons.Outlined.Place, AxessTone.LILAC, Modifier.weight(1f)) {
                // URLEncoder uses form encoding, so spaces in the query become "+". Address and
                // postcode are always joined with a space, even if one of them is blank.
                nav.openUrl("https://maps.google.com/?q=" + URLEncoder.encode(
                    "${clinic.quickAddress} ${clinic.postcode}", "UTF-8"))
            }
        }
        AxessPrivateNote(Modifier.padding(top = 8.dp))
        // The timetable link is opened through the same nav.openUrl as the other links.
        ClinicOpeningHours(clinic) { url -> nav.openUrl(url) }
        BodyText(stringResource(R.string.clinics_times_change), Modifier.padding(top = 8.dp), size = 13)
        // Book the free service in person.
        AxessCta(stringResource(R.string.action_book_face_to_face), { nav.act("book") }, Modifier.padding(top = 20.dp))
        AxessPrivateNote(Modifier.padding(top = 8.dp))
        // The link to the clinic's page is shown only when websiteUrl is not null.
        clinic.websiteUrl?.let { MoreLink(stringResource(R.string.clinics_on_axess), it) }
        SourceNote(stringResource(R.string.clinics_source))
    }
}

/**
 * Draws a small white-on-grape pill with bold text. It is clipped to a circle shape so the padded
 * label gets rounded ends.
 */
@Composable
private fun ForYouTag() {
    Text(
        stringResource(R.string.clinics_for_you),
        Modifier.clip(CircleShape).background(axessGrape).padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The error card offers two chips: one retries the view model load and the other opens the website
 * through the caller's lambda.
 */
@Composable
private fun ClinicsLoadError(onRetry: () -> Unit, onWebsite: () -> Unit) {
    AxessPressCard(Modifier.padding(top = 24.dp), AxessTone.WHITE) {
        Text(stringResource(R.string.clinics_load_error_title), color = axessInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        BodyText(stringResource(R.string.clinics_load_error_line), Modifier.padding(top = 4.dp), size = 14)
        ChipRow(Modifier.padding(top = 8.dp)) {
            AxessKitChip(label = stringResource(R.string.clinics_try_again), selected = false, onClick = onRetry, role = Role.Button)
            AxessKitChip(label = stringResource(R.string.clinics_axess_website), selected = false, onClick = onWebsite, role = Role.Button)
        }
    }
}

/** Opening times grouped by kind of session, plus the timetable link when there is one. */
@Composable
fun ClinicOpeningHours(clinic: Clinic, onOpenPdf: (String) -> Unit) {
    // Each entry pairs a group, which supplies a title and an optional helper string, with its
    // list of times. An empty result draws no sections.
    val groups = OpeningHoursGroup.grouped(clinic.openingTimes)
    groups.forEach { (group, times) ->
        AxessSection(stringResource(group.titleRes), Modifier.padding(top = 20.dp))
        group.helperRes?.let {
            BodyText(stringResource(it), Modifier.padding(bottom = 6.dp), size = 13)
        }
        times.forEach { time ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                // The day text takes the remaining width through weight, which pushes the hours
                // column to the right edge.
                Text(time.day, Modifier.weight(1f), color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Column(horizontalAlignment = Alignment.End) {
                    Text(time.hours, color = axessInk, fontSize = 15.sp)
                    // A note line is drawn only when the note is not blank, so rows without notes
                    // stay one line high.
                    if (time.note.isNotBlank()) {
                        Text(time.note, color = axessMutedInk, fontSize = 13.sp, textAlign = TextAlign.End)
                    }
                }
            }
        }
    }
    // The timetable link appears only when a URL exists. If no groups were drawn, a heading is
    // added first so the link still sits under an opening-times title.
    clinic.openingTimesUrl?.let { url ->
        if (groups.isEmpty()) {
            AxessSection(stringResource(R.string.clinics_opening_times), Modifier.padding(top = 20.dp))
        }
        AxessListRow(
            stringResource(R.string.clinics_opening_times_pdf),
            { onOpenPdf(url) },
            Modifier.padding(top = 12.dp),
            trailing = "\u2197",
        )
    }
}

/**
 * The whole card is the click target. The caller's modifier, which carries the row weight, goes on
 * the card so two buttons share a row evenly.
 */
@Composable
private fun ClinicButton(label: String, icon: ImageVector, tone: AxessTone, modifier: Modifier, onClick: () -> Unit) {
    AxessPressCard(modifier, tone, onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icon, null, Modifier.size(18.dp), tint = axessInk)
            Text(label, color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Ways to use the service, plus pharmacy options. */
@Composable
fun ServicesScreen(onFindClinic: () -> Unit) {
    val content = rememberContent(); val nav = LocalAxessNav.current
    AxessPage(
        title = stringResource(R.string.services_title),
        intro = stringResource(R.string.services_intro),
    ) {
        AxessPressCard(tone = AxessTone.LILAC) {
            AxessKitMap(Modifier.widthIn(max = 320.dp))
        }
        AxessPressCard(Modifier.padding(top = 16.dp), content = servicesBulletsSlot)
        AxessSection(stringResource(R.string.services_how_to_see_us), Modifier.padding(top = 24.dp))
        AxessBullets(listOf(
            stringResource(R.string.services_book_online_line),
            stringResource(R.string.services_call_line, content.phone.appointments),
            stringResource(R.string.services_walk_in_line),
        ))
        AxessCta(stringResource(R.string.services_book_online), { nav.act("book") }, Modifier.padding(top = 16.dp))
        AxessPrivateNote(Modifier.padding(top = 8.dp))
        // This action passes the caller's onFindClinic callback instead of a URL.
        AxessCta(stringResource(R.string.services_find_clinic_times), onFindClinic, Modifier.padding(top = 10.dp), tone = CtaTone.PAPER)
        AxessSection(stringResource(R.string.services_pharmacy), Modifier.padding(top = 24.dp))
        AxessBullets(listOf(stringResource(R.string.services_pharmacy_ec), stringResource(R.string.services_pharmacy_pill)))
        MoreLink(stringResource(R.string.services_find_pharmacy), content.link("pharmacyPill"))
        MoreLink(stringResource(R.string.services_more), content.link("site"))
        SourceNote(stringResource(R.string.services_source))
    }
}

/** Section slot showing the "For You" tag. */
internal val forYouTagSlot: @Composable RowScope.() -> Unit = { ForYouTag() }

/** Bullet list of the offered services. */
internal val servicesBulletsSlot: @Composable ColumnScope.() -> Unit = {
    AxessBullets(listOf(
        R.string.services_sti, R.string.services_contraception, R.string.services_ec,
        R.string.services_prep, R.string.services_youth, R.string.services_butterfly,
    ).map { stringResource(it) })
}

/** Points the screen's retry affordance at [ServicesViewModel.retry]. */
private fun ServicesViewModel.retryAction(): () -> Unit = ::retry

/**
 * Persists the selected region tab; a failed write is ignored.
 */
private suspend fun OnboardingStore.setRegionQuietly(next: String?) {
    // The result is thrown away, so a failed write leaves only the on-screen pick, which lasts as
    // long as the screen's saved state. Later entries to the screen start from whatever region the
    // store still holds.
    runCatching { setRegion(next) }
}
