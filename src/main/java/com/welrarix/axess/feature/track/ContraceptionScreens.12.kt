package com.welrarix.axess.feature.track

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.notifications.NotificationPreferences
import com.welrarix.axess.core.notifications.Reminder
import com.welrarix.axess.core.notifications.TrackerReminderManager
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessSwitch
import com.welrarix.axess.designsystem.AxessTone

/**
 * Opt-in switch for a built-in reminder. The switch follows changes to the stored
 * reminder preferences; turning it on also asks for the notification permission.
 */
@Composable
fun ReminderToggle(reminder: Reminder, color: Color) {
    val context = LocalContext.current
    // The same instance must be used to register and unregister the listener, so it is kept across
    // recompositions for as long as the context stays the same.
    val preferences = remember(context) {
        context.getSharedPreferences("axess_tracker_reminders", Context.MODE_PRIVATE)
    }
    val askNotificationPermission = rememberAskNotificationPermission()
    var optedIn by remember { mutableStateOf(TrackerReminderManager.isOptedIn(context, reminder.id)) }

    // Keep the switch in sync when the opt-in is changed elsewhere.
    DisposableEffect(preferences, reminder) {
        // The listener ignores which key changed and reads the opt-in again on any change in this
        // file. The listener is also held by the onDispose lambda, which gives it a strong
        // reference while the effect is active.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            optedIn = TrackerReminderManager.isOptedIn(context, reminder.id)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // This runs when the composable leaves or when the preferences or reminder change, so an
        // old listener never writes into this state.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // The opt-in is saved before the local state changes. The permission is asked for only when
    // turning the reminder on, never when turning it off.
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
        AxessSwitch(optedIn, null)
    }
    // Opting in here and enabling reminders in the profile are separate settings, so both must be
    // on for notifications to show.
    if (optedIn && !NotificationPreferences.isEnabled(context, reminder.id)) {
        BodyText(stringResource(R.string.method_reminders_off_in_profile), color = color, size = 12)
    }
}

/** Monthly thread check card. */
@Composable
private fun ThreadCheck(method: AxessMethod, check: AxessContent.ThreadCheck) {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    var reminded by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val toast = stringResource(R.string.threads_remind_month_toast)
    AxessPressCard(Modifier.padding(top = 12.dp), AxessTone.WHITE) {
    }
}
