/*
 * Renders the Profile tab from the onboarding view model's state and writes every change back
 * through that view model. Region and age-group changes collect in a local draft: the first change
 * opens an edit session, and the draft is saved only when the user asks. Language, interests,
 * casual tone and the privacy prompt are written as soon as they change. The app lock switch is
 * read from AppLock once and changes only after the device confirms the owner. The feedback and
 * delete dialogs are driven by local flags and drawn after the page.
 */
package com.welrarix.axess.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.AxessApplication
import com.welrarix.axess.R
import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.data.AxessInterest
import com.welrarix.axess.core.security.AppLock
import com.welrarix.axess.core.security.findFragmentActivity
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.feature.onboarding.OnboardingViewModel
import com.welrarix.axess.feature.track.AxessLoading
import com.welrarix.axess.feature.track.AxessPage
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessUrgent

/**
 * The Profile tab: your profile (region and age group saved together as a [ProfileDraft];
 * language, interests and casual tone saved as they change), notifications, app lock, privacy,
 * feedback, the demo, the version, and deleting all the data on this phone. [onboarding] must be
 * the shell's instance, whose [OnboardingViewModel.resetCompleted] shows the deleted toast.
 */
@Composable
fun ProfileScreen(onboarding: OnboardingViewModel) {
    val context = LocalContext.current
    val nav = LocalAxessNav.current
    val loaded by onboarding.state.collectAsStateWithLifecycle()
    val profileOperation by onboarding.profileOperation.collectAsStateWithLifecycle()
    val resetOperation by onboarding.resetOperation.collectAsStateWithLifecycle()
    // Null while nothing is edited; the chips then show the stored profile.
    var draft by remember { mutableStateOf<ProfileDraft?>(null) }
    // A null mode keeps the feedback dialog hidden; a set mode opens it in that mode.
    var feedbackMode by remember { mutableStateOf<FeedbackMode?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The lock state is read once, on entry. After that it changes only in the callback that runs
    // after authentication.
    var appLockOn by remember { mutableStateOf(AppLock.isEnabled(context)) }
    // Until the view model has loaded its state, the screen shows the loading view and returns
    // early.
    val state = loaded ?: return AxessLoading()
    // Without a draft, a draft built from the stored state is shown, so the chips always have
    // values to compare against.
    val shown = draft ?: ProfileDraft(state)
    // The test runs before the assignment, so beginProfileEdit is called once per session. Saving
    // and deleting set the draft back to null, so the next change opens a new session.
    val edit: (ProfileDraft) -> Unit = { next ->
        if (draft == null) onboarding.beginProfileEdit()
        draft = next
    }

    AxessPage(title = stringResource(R.string.profile_title), intro = stringResource(R.string.profile_line)) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            AxessSection(title = stringResource(R.string.profile_your_profile))
            ChoiceGroup(
                title = stringResource(R.string.profile_your_region),
                options = AppConstants.regions.map { it.id to it.label },
                selected = shown.regionId,
                onSelect = { edit(shown.copy(regionId = it)) },
            )
            // Each age group is both its own value and its label. The extra option has a null
            // value, so choosing it stores no age group. A null stored age group likewise
            // highlights that chip.
            ChoiceGroup(
                title = stringResource(R.string.profile_your_age),
                options = AppConstants.ageGroups.map { it to it } +
                    (null to stringResource(R.string.welcome_age_prefer_not)),
                selected = shown.ageGroup,
                onSelect = { edit(shown.copy(ageGroup = it)) },
            )
            // The save button is shown only when the draft is not equal to a draft built from the
            // stored state. Returning to the stored values hides the button, although the draft
            // stays set.
            if (draft != null && draft != ProfileDraft(state)) {
                AxessPrimaryCta(
                    text = stringResource(R.string.track_save),
                    loading = profileOperation == ProfileOperation.SAVING,
                    onClick = { draft?.let { onboarding.saveProfile(it) { draft = null } } },
                )
            }
            // No caption is shown for any other value, SAVING included; while saving, the button
            // itself shows the loading state.
            when (profileOperation) {
                ProfileOperation.SAVED -> Caption(stringResource(R.string.track_saved))
                ProfileOperation.FAILED -> Caption(stringResource(R.string.track_save_failed), axessUrgent)
                else -> Unit
            }

            ChoiceGroup(
                title = stringResource(R.string.welcome_language),
                options = AppConstants.languages.map { it.code to it.label },
                selected = state.languageCode,
                onSelect = { code -> code?.let(onboarding::setLanguage) },
            )
            Caption(stringResource(R.string.profile_language_footer))

            Text(stringResource(R.string.profile_show_me), color = axessInk, fontSize = 15.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AxessInterest.entries.forEach { interest ->
                    val picked = interest.id in state.interests
                    // A click builds the new interest collection from the stored state. It adds an
                    // id only when it is absent, so an id is never added twice.
                    AxessKitChip(
                        label = stringResource(interest.labelRes),
                        selected = picked,
                        onClick = {
                            onboarding.setInterests(
                                if (picked) state.interests - interest.id else state.interests + interest.id,
                            )
                        },
                    )
                }
            }
            SettingRow(
                title = stringResource(R.string.profile_casual_tone),
                subtitle = stringResource(R.string.profile_casual_tone_hint),
                checked = state.casualTone,
                onCheckedChange = onboarding::setCasualTone,
            )

            AxessSection(
                title = stringResource(R.string.profile_notifications),
                subtitle = stringResource(R.string.profile_reminders_footer),
            )
            // The section receives the reset operation as its key, so it gets a new key value each
            // time that operation changes.
            NotificationSettingsSection(refreshKey = resetOperation)
            LinkText(
                text = stringResource(R.string.profile_notification_debug),
                onClick = { nav.push(Routes.NOTIFICATION_DEBUG) },
            )

            AxessSection(title = stringResource(R.string.profile_privacy))
            AxessPressCard(cornerRadius = 20.dp, contentPadding = 12.dp) {
                // Availability is checked on every composition. When the lock is unavailable, the
                // switch is disabled and shows a different footer.
                val available = AppLock.isAvailable(context)
                SettingRow(
                    title = stringResource(R.string.profile_app_lock),
                    subtitle = stringResource(
                        if (available) R.string.profile_app_lock_footer else R.string.profile_app_lock_unavailable,
                    ),
                    checked = appLockOn,
                    enabled = available,
                    onCheckedChange = { on ->
                        // The device confirms it is the owner before the lock changes either way.
                        context.findFragmentActivity()?.let { activity ->
                            AppLock.authenticate(
                                activity = activity,
                                title = context.getString(
                                    if (on) R.string.applock_prompt_turn_on else R.string.applock_prompt_turn_off,
                                ),
                                subtitle = context.getString(R.string.applock_prompt_subtitle),
                            ) {
                                // The switch moves only in this success callback. If the context
                                // has no FragmentActivity, nothing happens and the switch keeps
                                // its value.
                                AppLock.setEnabled(context, on)
                                appLockOn = on
                            }
                        }
                    },
                )
                SettingRow(
                    title = stringResource(R.string.profile_privacy_every_time),
                    subtitle = null,
                    checked = !state.privacyAcknowledged,
                    onCheckedChange = { everyTime -> onboarding.setPrivacyAcknowledged(!everyTime) },
                )
            }
            Text(ProfilePrivacy.NOTICE, color = axessInk, fontSize = 14.sp)
            LinkText(
                text = stringResource(R.string.profile_see_privacy_page),
                onClick = { nav.openUrl(ProfilePrivacy.POLICY_URL) },
            )

            AxessSection(
                title = stringResource(R.string.profile_feedback_title),
                subtitle = stringResource(R.string.profile_feedback_line),
            )
            AxessCta(
                text = stringResource(R.string.action_give_feedback),
                tone = CtaTone.BLUSH,
                onClick = { feedbackMode = FeedbackMode.FEEDBACK },
            )
            AxessCta(
                text = stringResource(R.string.action_report_issue),
                tone = CtaTone.PAPER,
                onClick = { feedbackMode = FeedbackMode.ISSUE },
            )

            AxessSection(
                title = stringResource(R.string.profile_reviewers),
                subtitle = stringResource(R.string.profile_reviewer_demo_note),
            )
            // This starts the tour from the start, since no chapter is given, and reaches the
            // coordinator through the application.
            AxessCta(
                text = stringResource(R.string.profile_start_demo),
                tone = CtaTone.PAPER,
                onClick = {
                    (context.applicationContext as AxessApplication).demoCoordinator.start(context = context)
                },
            )

            AxessSection(
                title = stringResource(R.string.profile_delete_all),
                subtitle = stringResource(R.string.profile_reset_footer),
            )
            // The click only opens the confirmation dialog. The English recovery button below
            // opens the same dialog.
            AxessCta(
                text = stringResource(
                    if (resetOperation == ProfileOperation.SAVING) R.string.profile_deleting else R.string.profile_delete_all,
                ),
                tone = CtaTone.INK,
                arrow = false,
                loading = resetOperation == ProfileOperation.SAVING,
                onClick = { confirmDelete = true },
            )
            if (resetOperation == ProfileOperation.FAILED) {
                Caption(stringResource(R.string.profile_delete_failed), axessUrgent)
            }
            // Someone stuck in a language they can't read still finds the way back in English.
            if (state.languageCode != "en") EnglishRecoveryButton(onClick = { confirmDelete = true })

            Spacer(Modifier.height(8.dp))
            // The version line shows the manifest's versionName, or an empty string when it has
            // none.
            Caption(stringResource(R.string.profile_version, appVersionName(context)))
        }
    }

    // The dialog gets the stored region and age group, not any unsaved draft.
    feedbackMode?.let { mode ->
        FeedbackDialog(
            mode = mode,
            region = state.regionId,
            ageGroup = state.ageGroup,
            onDismiss = { feedbackMode = null },
        )
    }
    // Confirming closes the dialog and drops any draft before reset runs, so the chips show the
    // stored profile and not stale edits.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.profile_delete_confirm_title)) },
            text = { Text(stringResource(R.string.profile_delete_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    draft = null
                    onboarding.reset()
                }) { Text(stringResource(R.string.profile_delete_confirm), color = axessUrgent) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/** A labelled row of single-choice chips; [options] pairs each value with its label. */
@Composable
private fun ChoiceGroup(
    title: String,
    options: List<Pair<String?, String>>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = axessInk, fontSize = 15.sp)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Clicking the chip that is already selected does nothing, so only a real change calls
            // onSelect. The chips carry the radio-button role for accessibility.
            options.forEach { (value, label) ->
                AxessKitChip(
                    label = label,
                    selected = value == selected,
                    onClick = { if (value != selected) onSelect(value) },
                    role = androidx.compose.ui.semantics.Role.RadioButton,
                )
            }
        }
    }
}

/**
 * The default colour is the muted ink, and warnings pass axessUrgent.
 */
@Composable
private fun Caption(text: String, color: androidx.compose.ui.graphics.Color = axessMutedInk) =
    Text(text, color = color, fontSize = 13.sp)

/** The label of each interest, named after its id. */
private val AxessInterest.labelRes: Int
    get() = when (this) {
        // The when is an expression over the enum, so it must be exhaustive. A new AxessInterest
        // entry will not compile until it is given a label here.
        AxessInterest.BLEEDING -> R.string.profile_interest_bleeding
        AxessInterest.CONTRACEPTION -> R.string.profile_interest_contraception
        AxessInterest.STI -> R.string.profile_interest_sti
        AxessInterest.PREP -> R.string.profile_interest_prep
        AxessInterest.FEELINGS -> R.string.profile_interest_feelings
        AxessInterest.CLINICS -> R.string.profile_interest_clinics
        AxessInterest.BASICS -> R.string.profile_interest_basics
    }

/** The installed version name, as the manifest gives it. */
private fun appVersionName(context: android.content.Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
