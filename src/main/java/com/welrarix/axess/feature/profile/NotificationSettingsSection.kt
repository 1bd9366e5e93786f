/*
 * Builds a notification settings panel with a master reminder switch, a switch for showing
 * details, frequency chips for each category, a test-notification link with a result footer, and
 * the tracker check-in time and permission controls. Each control seeds Compose state from
 * NotificationPreferences, TrackerReminderManager or ReminderScheduler, and writes the user's
 * change straight back. A change of refreshKey re-reads the stored values, so edits made elsewhere
 * replace what is shown. Small private composables draw the rows, and LifecycleObserverDisposable
 * unregisters the resume observer that re-checks permission.
 */
package com.welrarix.axess.feature.profile

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Build
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrarix.axess.R
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.ReminderFrequency
import com.welrarix.axess.core.notifications.ReminderFrequencyPolicy
import com.welrarix.axess.core.notifications.ReminderScheduler
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessSwitch
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.feature.track.rememberAskNotificationPermission
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessTextPrimary
import com.welrarix.axess.ui.theme.axessUrgent
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Stacks the setting cards in a column. Each setting is held twice, in local state for
 * recomposition and in NotificationPreferences for persistence, and each handler updates both
 * together so they stay in step.
 */
@Composable
fun NotificationSettingsSection(refreshKey: Any? = null, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The remember calls have no key, so these initial reads happen once per entry into
    // composition. Later outside changes arrive only through the refreshKey effect below.
    val reminders = remember { mutableStateOf(NotificationPreferences.remindersEnabled(context)) }
    val details = remember { mutableStateOf(NotificationPreferences.showDetails(context)) }
    val testResult = remember { mutableStateOf<ReminderScheduler.TestNotificationResult?>(null) }
    // A state map is used so that replacing a single category's frequency recomposes only the
    // chips that read it. It is filled with an entry for every Category at first composition.
    val frequencies = remember {
        mutableStateMapOf<NotificationPreferences.Category, ReminderFrequency>().apply {
            NotificationPreferences.Category.entries.forEach { category ->
                this[category] = NotificationPreferences.frequency(context, category)
            }
        }
    }

    // This runs on first composition and again whenever refreshKey changes. The first run repeats
    // the initial reads, which does no harm. Later runs replace the local state with whatever is
    // stored now.
    LaunchedEffect(refreshKey) {
        reminders.value = NotificationPreferences.remindersEnabled(context)
        details.value = NotificationPreferences.showDetails(context)
        NotificationPreferences.Category.entries.forEach { category ->
            frequencies[category] = NotificationPreferences.frequency(context, category)
        }
    }
    // The permission ask is invoked only when the master switch is turned on. Turning it off
    // stores the flag but does not touch the system permission.
    val requestPermission = rememberAskNotificationPermission()

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AxessPressCard(
            tone = AxessTone.WHITE,
            cornerRadius = 20.dp,
            contentPadding = 12.dp,
        ) {
            // The subtitle follows the local state, so it flips on the same frame as the switch
            // rather than after the stored value is read back.
            SettingRow(
                title = stringResource(R.string.profile_all_reminders),
                subtitle = stringResource(
                    if (reminders.value) R.string.profile_reminders_on_line
                    else R.string.profile_all_notifications_off,
                ),
                checked = reminders.value,
                onCheckedChange = { enabled ->
                    reminders.value = enabled
                    NotificationPreferences.setRemindersEnabled(context, enabled)
                    if (enabled) requestPermission()
                },
            )
        }

        // The details switch only persists its flag; nothing here reschedules or requests
        // permission when it changes.
        AxessPressCard(
            tone = AxessTone.LILAC,
            cornerRadius = 20.dp,
            contentPadding = 12.dp,
        ) {
            SettingRow(
                title = stringResource(R.string.notification_settings_show_details),
                subtitle = stringResource(
                    if (details.value) R.string.notification_settings_show_details_on
                    else R.string.notification_settings_show_details_off,
                ),
                checked = details.value,
                onCheckedChange = { enabled ->
                    details.value = enabled
                    NotificationPreferences.setShowDetails(context, enabled)
                },
            )
        }

        // Frequencies stay visible but dimmed while reminders are off.
        AxessPressCard(
            modifier = Modifier.alpha(if (reminders.value) 1f else 0.5f),
            tone = AxessTone.WHITE,
            cornerRadius = 20.dp,
            contentPadding = 0.dp,
        ) {
            NotificationPreferences.Category.entries.forEachIndexed { index, category ->
                if (index > 0) {
                    HorizontalDivider(
                        thickness = 2.dp,
                        color = axessInk.copy(alpha = 0.1f),
                    )
                }
                // The lookup falls back to the policy default if the map has no entry for a
                // category. Chips stay tappable in appearance while reminders are off, but the
                // enabled flag makes FrequencyChoice ignore taps.
                FrequencyChoice(
                    category = category,
                    current = frequencies[category] ?: ReminderFrequencyPolicy.default(category),
                    enabled = reminders.value,
                    onChoose = { frequency ->
                        frequencies[category] = frequency
                        NotificationPreferences.setFrequency(context, category, frequency)
                    },
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The click calls scheduleTestNotification synchronously and stores its result, and
            // the footer below re-renders from that value. The last result stays until the next
            // tap or until this section leaves composition.
            LinkText(
                text = stringResource(R.string.profile_test_notification),
                onClick = {
                    testResult.value = ReminderScheduler.scheduleTestNotification(context)
                },
            )
            // The when lists null and all three results as a value expression, so adding a
            // TestNotificationResult constant requires a new branch here.
            val footerRes = when (testResult.value) {
                null -> R.string.profile_test_notification_footer
                ReminderScheduler.TestNotificationResult.SENT -> R.string.profile_test_notification_sent
                ReminderScheduler.TestNotificationResult.PERMISSION_REQUIRED -> R.string.profile_test_notification_blocked
                ReminderScheduler.TestNotificationResult.FAILED -> R.string.profile_test_notification_failed
            }
            // Idle and sent states use muted ink, while the blocked and failed states use the
            // urgent colour so they stand out.
            Text(
                text = stringResource(footerRes),
                color = if (testResult.value == null || testResult.value == ReminderScheduler.TestNotificationResult.SENT) {
                    axessMutedInk
                } else {
                    axessUrgent
                },
                fontSize = 12.sp,
            )
        }

        AxessPressCard(
            tone = AxessTone.WHITE,
            cornerRadius = 20.dp,
            contentPadding = 12.dp,
        ) {
            // Passing refreshKey on lets the check-in time be re-read in the same pass as the
            // preferences above.
            TrackerReminderPrivacyControls(refreshKey)
        }
    }
}

/**
 * Shows the tracker check-in time with a picker, a prompt that appears while notification
 * permission is missing, and an error line when saving a new time fails.
 */
@Composable
fun TrackerReminderPrivacyControls(refreshKey: Any? = null) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The time is held as minutes since midnight. For example, 510 is shown as 8:30, since 510 /
    // 60 = 8 and 510 % 60 = 30.
    val minute = remember { mutableIntStateOf(TrackerReminderManager.minuteOfDay(context)) }
    val saveError = remember { mutableStateOf(false) }
    val hasPermission = remember { mutableStateOf(ReminderScheduler.hasPermission(context)) }
    val permissionDenied = remember { mutableStateOf(false) }

    // A refresh also clears any earlier save error, because the time shown is now the stored one.
    LaunchedEffect(refreshKey) {
        minute.intValue = TrackerReminderManager.minuteOfDay(context)
        saveError.value = false
    }
    // The callback re-reads the permission instead of trusting granted, and records a denial so
    // the prompt switches to the settings link. It then calls requestReconcile and restore so that
    // reminders are set up again under the new permission state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = ReminderScheduler.hasPermission(context)
        permissionDenied.value = !granted
        TrackerReminderManager.requestReconcile(context)
        DiaryReminderManager.restore(context)
    }
    // Checking again on ON_RESUME picks up a permission the user changed in system settings while
    // the app was in the background. The effect is keyed on the lifecycle, so the observer is
    // registered again if the owner changes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasPermission.value = ReminderScheduler.hasPermission(context)
            }
        }
        lifecycle.addObserver(observer)
        // Returns the disposable result directly instead of calling onDispose. Leaving composition
        // removes the observer, so it does not outlive this screen.
        LifecycleObserverDisposable(lifecycle, observer)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val timeLabel = stringResource(R.string.tracker_checkin_time)
        // The pattern follows the device's 24-hour setting. For example, 1395 minutes becomes
        // "23:15", or "11:15 PM" in 12-hour mode.
        val timeText = LocalTime.of(minute.intValue / 60, minute.intValue % 60).format(
            DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a")
        )
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clickable(role = Role.Button, onClickLabel = timeLabel) {
                    // The dialog opens at the stored hour and minute. Picking 14:05 gives a new
                    // minute of 14 * 60 + 5 = 845.
                    TimePickerDialog(context, { _, hour, minuteOfHour ->
                        val newMinute = hour * 60 + minuteOfHour
                        // setMinuteOfDay reports success as a Boolean. When it fails, the shown
                        // time keeps its old value and the error line appears.
                        saveError.value = !TrackerReminderManager.setMinuteOfDay(context, newMinute)
                        if (!saveError.value) minute.intValue = newMinute
                    }, minute.intValue / 60, minute.intValue % 60, DateFormat.is24HourFormat(context)).show()
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(timeLabel, modifier = Modifier.weight(1f), color = axessInk, fontSize = 15.sp)
            Text(
                text = timeText,
                modifier = Modifier
                    .background(axessInk.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = axessInk,
                fontSize = 15.sp,
            )
        }
        Text(stringResource(R.string.tracker_checkin_prep_line), color = axessInk, fontSize = 12.sp)
        Text(stringResource(R.string.tracker_checkin_limitation), color = axessInk, fontSize = 12.sp)
        if (!hasPermission.value) {
            // Ask at runtime once; after a denial (or before Android 13) send the user to system settings.
            val allowAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permissionDenied.value) {
                android.Manifest.permission.POST_NOTIFICATIONS
            } else null
            Text(
                text = stringResource(
                    if (allowAction != null) R.string.tracker_checkin_allow
                    else R.string.tracker_checkin_allow_settings
                ),
                modifier = Modifier.heightIn(min = 44.dp)
                    .clickable(role = Role.Button) {
                        if (allowAction != null) {
                            // The request is launched only while master reminders are on;
                            // otherwise the tap does nothing. runCatching discards any exception
                            // thrown by launch.
                            if (NotificationPreferences.remindersEnabled(context)) {
                                runCatching { launcher.launch(allowAction) }
                            }
                        } else {
                            // This opens the app's own notification settings page, using the
                            // package name passed as an extra.
                            context.startActivity(
                                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                            )
                        }
                    }
                    .padding(vertical = 12.dp),
                color = axessGrape,
                fontSize = 15.sp,
            )
        }
        // The error stays visible until a later save succeeds or refreshKey changes.
        if (saveError.value) {
            Text(stringResource(R.string.tracker_checkin_save_error), color = axessUrgent, fontSize = 12.sp)
        }
    }
}

/**
 * Shows a category heading, a caption describing the current frequency, and one radio-role chip
 * for each option the policy allows.
 */
@Composable
private fun FrequencyChoice(
    category: NotificationPreferences.Category,
    current: ReminderFrequency,
    enabled: Boolean,
    onChoose: (ReminderFrequency) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = stringResource(category.labelRes),
            modifier = Modifier.semantics { heading() },
            color = axessInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Caption(stringResource(ReminderFrequencyPolicy.descriptionRes(category, current)))
        FlowRow(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping the selected chip, or any chip while disabled, skips onChoose, so no
            // redundant write reaches the preferences.
            ReminderFrequencyPolicy.options(category).forEach { option ->
                AxessKitChip(
                    label = stringResource(ReminderFrequencyPolicy.labelRes(category, option)),
                    selected = option == current,
                    onClick = { if (enabled && option != current) onChoose(option) },
                    role = Role.RadioButton,
                )
            }
        }
    }
}

/**
 * Makes the whole row toggleable with the Switch role, so a tap anywhere on the row flips the
 * value.
 */
@Composable
private fun SettingSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, onValueChange = onCheckedChange, enabled = enabled, role = Role.Switch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (enabled) axessTextPrimary else axessTextPrimary.copy(alpha = 0.4f),
        )
        // The switch gets a null handler, so the row's toggleable alone receives taps and
        // accessibility sees a single switch node.
        AxessSwitch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** A [SettingSwitch] titled [title], with the [subtitle], when given, as a caption under it. */
@Composable
internal fun SettingRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Column {
        SettingSwitch(label = title, checked = checked, enabled = enabled, onCheckedChange = onCheckedChange)
        subtitle?.let { Caption(it) }
    }
}

/**
 * Draws small muted text, used for row subtitles and frequency descriptions.
 */
@Composable
private fun Caption(text: String) {
    Text(text = text, color = axessMutedInk, fontSize = 12.sp)
}

/**
 * Holds a lifecycle and an observer so that disposal removes exactly the observer that was added.
 */
private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
