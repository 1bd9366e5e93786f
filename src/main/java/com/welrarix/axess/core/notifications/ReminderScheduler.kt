/*
 * Schedules, posts and cancels reminder notifications on one channel. schedule and showNow lock on
 * the DiaryReminderManager object, so they never interleave with other code holding that lock.
 * Both paths first pass tracker-plan reminders to TrackerReminderManager, or skip them, and skip
 * STI_TEST while the diary manager holds state. Only after that do they check the per-reminder
 * preference and hasPermission. Legacy alarms are broadcasts to ReminderReceiver, which calls
 * showNow; that builds the notification with an open-app intent that ReminderRouting reads.
 */
package com.welrarix.axess.core.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.welrarix.axess.R
import com.welrarix.axess.core.analytics.Analytics
import com.welrarix.axess.core.analytics.AnalyticsEvent

object ReminderScheduler {
    enum class TestNotificationResult { SENT, PERMISSION_REQUIRED, FAILED }

    internal const val CHANNEL_ID = "axess_reminders"
    /**
     * This id serves both as the notification id and as the request code; if a Reminder id ever
     * equals it, the test and that reminder replace each other.
     */
    internal const val TEST_NOTIFICATION_ID = 2_199
    internal const val TEST_NOTIFICATION_DELAY_MILLIS = 5_000L

    /**
     * Creating a channel with an existing id only updates its name and description and keeps the
     * user's importance, so this is called before every post.
     */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notification_channel_description)
            // Private visibility makes a secure lock screen show the public version set in builder
            // instead of the full text.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun hasPermission(context: Context): Boolean {
        // Before Android 13 there is no runtime permission, so only the app-level and channel
        // switches decide.
        val runtimeAllowed =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
        // A channel that does not exist yet reads as null, and null is not IMPORTANCE_NONE, so a
        // missing channel counts as enabled.
        val channelEnabled =
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
                context.getSystemService(NotificationManager::class.java)
                    ?.getNotificationChannel(CHANNEL_ID)
                    ?.importance != NotificationManager.IMPORTANCE_NONE
        return runtimeAllowed && channelEnabled
    }

    /**
     * Holds the DiaryReminderManager monitor for the whole call, so scheduling cannot overlap with
     * showNow or any other holder of that lock.
     */
    fun schedule(
        context: Context,
        reminder: Reminder,
        title: String,
        body: String,
        daysFromNow: Int,
    ) = synchronized(DiaryReminderManager) {
        scheduleLegacy(context, reminder, title, body, daysFromNow)
    }

    private fun scheduleLegacy(
        context: Context,
        reminder: Reminder,
        title: String,
        body: String,
        daysFromNow: Int,
    ) {
        // Tracker-plan reminders get no alarm here: the reminder is only opted in and resumed, so
        // title, body and daysFromNow are ignored.
        if (reminder in TrackerReminderPlan.reminders) {
            TrackerReminderManager.setOptedIn(context, reminder, true)
            TrackerReminderManager.resume(context, listOf(reminder))
            return
        }
        // Once the diary manager holds state, it owns STI_TEST and no legacy alarm is set.
        if (reminder == Reminder.STI_TEST && DiaryReminderManager.hasManagedState(context)) return
        if (!NotificationPreferences.isEnabled(context, reminder.id) || !hasPermission(context)) return
        ensureChannel(context)
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(ReminderReceiver.EXTRA_ID, reminder.id)
            .putExtra(ReminderReceiver.EXTRA_TITLE, title)
            .putExtra(ReminderReceiver.EXTRA_BODY, body)
        // The request code is reminder.id, so scheduling the same reminder again updates the
        // existing PendingIntent's extras and replaces its alarm rather than adding a second one.
        val pending = PendingIntent.getBroadcast(
            context,
            reminder.id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The delay is at least one minute: a daysFromNow of 0 or below gives 60 000 ms, while 3
        // gives 3 × 86 400 000 = 259 200 000 ms.
        val delay = maxOf(60_000L, daysFromNow * 86_400_000L)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pending)
        Analytics.track(AnalyticsEvent.ReminderScheduled(reminder.category.key))
    }

    /**
     * STI_TEST always goes to DiaryReminderManager.stop and never to cancelPlatform here, even
     * when no diary state exists.
     */
    fun cancel(context: Context, reminder: Reminder) {
        if (reminder == Reminder.STI_TEST) {
            DiaryReminderManager.stop(context)
        } else if (reminder in TrackerReminderPlan.reminders) {
            TrackerReminderManager.stop(context, reminder)
        } else {
            cancelPlatform(context, reminder)
        }
    }

    // Cancels only the platform alarm and the shown notification,
    // without touching any manager state.
    internal fun cancelPlatform(context: Context, reminder: Reminder) {
        // FLAG_NO_CREATE returns null when no match exists. Intent matching ignores extras, so
        // this bare intent with the same request code finds the one built in scheduleLegacy.
        val pending = PendingIntent.getBroadcast(
            context,
            reminder.id,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
        if (pending != null) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
            pending.cancel()
        }
        // The posted notification is cleared even when no alarm was pending, because it uses the
        // same id.
        NotificationManagerCompat.from(context).cancel(reminder.id)
    }

    fun cancelCategory(context: Context, category: NotificationPreferences.Category) {
        Reminder.forCategory(category).forEach { cancel(context, it) }
    }

    fun cancelAll(context: Context) {
        // Every Reminder goes through cancel's routing, so manager-owned reminders are stopped
        // rather than just unalarmed.
        Reminder.entries.forEach { cancel(context, it) }
    }

    /**
     * Reached from ReminderReceiver when a legacy alarm fires; it takes the same lock as schedule.
     */
    fun showNow(context: Context, id: Int, title: String, body: String) = synchronized(DiaryReminderManager) {
        showLegacy(context, id, title, body)
    }

    fun scheduleTestNotification(context: Context): TestNotificationResult {
        if (!hasPermission(context)) return TestNotificationResult.PERMISSION_REQUIRED
        val appContext = context.applicationContext
        // The application context is captured, so the delayed task does not hold the caller's
        // context; any exception thrown while posting is swallowed.
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching { showTestNotification(appContext) }
        }, TEST_NOTIFICATION_DELAY_MILLIS)
        // SENT here only means the post was queued; a permission loss or failure five seconds
        // later is not reported.
        return TestNotificationResult.SENT
    }

    fun showTestNotification(context: Context): TestNotificationResult {
        if (!hasPermission(context)) return TestNotificationResult.PERMISSION_REQUIRED
        ensureChannel(context)
        val content = NotificationContentBuilder.test(
            NotificationCopy.from(context),
            NotificationPreferences.showDetails(context),
        )
        val notification = builder(
            context,
            content,
            openAppIntent(context, TEST_NOTIFICATION_ID),
        ).build()
        // notify can throw if permission is withdrawn between the check and the post; that case
        // becomes FAILED.
        return try {
            NotificationManagerCompat.from(context).notify(TEST_NOTIFICATION_ID, notification)
            TestNotificationResult.SENT
        } catch (_: SecurityException) {
            TestNotificationResult.FAILED
        }
    }

    /**
     * The public version carries only publicTitle and publicBody, which are shown on a secure lock
     * screen. Auto-cancel dismisses the notification when it is tapped.
     */
    internal fun builder(
        context: Context,
        content: NotificationContent,
        open: PendingIntent?,
    ): NotificationCompat.Builder {
        val publicVersion = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(content.publicTitle)
            .setContentText(content.publicBody)
            .build()
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content.body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setContentIntent(open)
            .setAutoCancel(true)
    }

    /**
     * The notification id is the request code, so each reminder keeps its own PendingIntent.
     * CLEAR_TOP with SINGLE_TOP reuses a running activity instead of stacking a new one.
     */
    private fun openAppIntent(context: Context, id: Int): PendingIntent {
        val open = mainActivityIntent(context)
            .setAction(ReminderRouting.ACTION_OPEN_REMINDER)
            .putExtra(ReminderReceiver.EXTRA_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun showLegacy(context: Context, id: Int, title: String, body: String) {
        // The scheduling guards run again at fire time, because preferences, permission or diary
        // state may have changed since the alarm was set.
        if (Reminder.fromId(id) in TrackerReminderPlan.reminders) return
        if (id == Reminder.STI_TEST.id && DiaryReminderManager.hasManagedState(context)) return
        if (!NotificationPreferences.isEnabled(context, id) || !hasPermission(context)) return
        ensureChannel(context)
        // An id with no matching Reminder is dropped here, after ensureChannel has already run.
        val reminder = Reminder.fromId(id) ?: return
        val content = NotificationContentBuilder.reminder(
            NotificationCopy.from(context),
            reminder,
            body,
            NotificationPreferences.showDetails(context),
            title,
        )
        val notification = builder(context, content, openAppIntent(context, id)).build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // Delivery is best-effort; the notification is dropped if posting is refused.
        }
    }
}
