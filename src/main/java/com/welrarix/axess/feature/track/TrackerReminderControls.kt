/*
 * Renders a per-tracker reminder opt-in card plus notification permission controls for Track
 * tools. TrackerReminderControls reads the opt-in flag through TrackerReminderManager, holds it in
 * Compose state and rereads it whenever the "axess_tracker_reminders" preferences file changes.
 * Switching on stores the choice and then asks for POST_NOTIFICATIONS through
 * rememberAskNotificationPermission. TrackerNotificationPermissionControl rechecks the permission
 * on each resume and after a permission dialog, calling requestReconcile so tracker reminders
 * follow the current grant; both permission launchers also call DiaryReminderManager.restore.
 */
package com.welrarix.axess.feature.track

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welrarix.axess.R
import com.welrarix.axess.core.notifications.DiaryReminderManager
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.ReminderScheduler
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.designsystem.AxessCard
import com.welrarix.axess.designsystem.AxessSwitch

/**
 * Shared per-tracker reminder opt-in control for Track tools.
 * Master + category gates still apply (see [NotificationPreferences]).
 * First opt-in requests notification permission when needed.
 */
@Composable
fun TrackerReminderControls(reminder: Reminder) {
    val context = LocalContext.current
    // Keyed on context, so the preferences handle is fetched once per context rather than on every
    // recomposition.
    val prefs = remember(context) {
        context.getSharedPreferences("axess_tracker_reminders", Context.MODE_PRIVATE)
    }
    // The toggle callback never assigns optedIn; the switch only moves when a write to the
    // preferences file fires the listener below, which rereads isOptedIn.
    var optedIn by remember { mutableStateOf(TrackerReminderManager.isOptedIn(context, reminder.id)) }

    DisposableEffect(prefs, reminder) {
        // The changed key is ignored, so any write to the file rereads the flag for this reminder.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            optedIn = TrackerReminderManager.isOptedIn(context, reminder.id)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose, or when prefs or reminder change, stops an old listener from
        // writing to state of a composition that has left.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    val askPermission = rememberAskNotificationPermission()

    AxessCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The choice is stored before any prompt, and only turning the switch on asks for
            // permission; turning it off never prompts.
            TrackerToggle(
                label = "Remind me about this tracker",
                checked = optedIn,
                onChange = { next ->
                    TrackerReminderManager.setOptedIn(context, reminder, next)
                    if (next) askPermission()
                },
            )
            // DEPO gets injection-milestone wording; every other reminder gets the problem
            // follow-up wording.
            Text(
                text = if (reminder == Reminder.DEPO) {
                    "Opt in for injection milestones (week-12 target, day-98 window end and day-99 late follow-up). " +
                        "A new injection replaces the plan."
                } else {
                    "When opted in, saved problems trigger daily reminders for 7 days, then twice weekly " +
                        "until you record action. Reminders never confirm protection."
                },
                fontSize = 12.sp,
            )
            // Shown when NotificationPreferences reports this reminder disabled; the opt-in is
            // still stored but does not override that gate.
            if (!NotificationPreferences.isEnabled(context, reminder.id)) {
                Text(
                    text = "Reminders are off in Profile. This choice does not override the master or category switch.",
                    fontSize = 12.sp,
                )
            }
            TrackerNotificationPermissionControl()
        }
    }
}

/** Shows the notification permission status with actions to request it or open the app's notification settings. */
@Composable
fun TrackerNotificationPermissionControl() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A snapshot only, since the grant can change outside the app; it is refreshed after the
    // dialog and on every resume.
    var permissionGranted by remember { mutableStateOf(ReminderScheduler.hasPermission(context)) }
    val requestPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        // The dialog's boolean result is ignored; the permission is read again, then tracker
        // reminders are reconciled and diary reminders restored.
        permissionGranted = ReminderScheduler.hasPermission(context)
        TrackerReminderManager.requestReconcile(context)
        DiaryReminderManager.restore(context)
    }
    androidx.compose.runtime.DisposableEffect(context, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permissionGranted = ReminderScheduler.hasPermission(context)
                TrackerReminderManager.requestReconcile(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    Text(
        text = if (permissionGranted) stringResource(R.string.reminders_permission_on)
        else stringResource(R.string.reminders_permission_off),
        fontSize = 12.sp,
    )
    // The runtime POST_NOTIFICATIONS request exists only from API 33 (TIRAMISU); on older versions
    // only the settings button is offered.
    if (!permissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        TextButton(onClick = { requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
            Text(stringResource(R.string.reminders_permission_allow))
        }
    }
    // Shown whatever the grant is, so the user can also turn notifications off in system settings.
    TextButton(onClick = {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE,
                context.packageName,
            ),
        )
    }) {
        Text(stringResource(R.string.reminders_permission_settings))
    }
}

/**
 * Lays out a full-width row where weight(1f) gives the label all space left after the switch,
 * keeping the switch at the end.
 */
@Composable
private fun TrackerToggle(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        AxessSwitch(
            checked = checked,
            onCheckedChange = onChange,
        )
    }
}

/**
 * Returns a callback that launches the permission request only on API 33 or later while
 * POST_NOTIFICATIONS is not granted; otherwise calling it does nothing.
 */
@Composable
fun rememberAskNotificationPermission(): () -> Unit {
    val context = LocalContext.current
    // Granted or denied, the result triggers the same reconcile and diary restore.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        TrackerReminderManager.requestReconcile(context)
        DiaryReminderManager.restore(context)
    }
    return remember(launcher, context) {
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // runCatching drops any exception from launch, so a failed request leaves the
                // stored opt-in in place with no prompt.
                runCatching {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }
}
