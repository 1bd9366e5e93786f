/*
 * Drives the reminder managers end to end, using Robolectric's AlarmManager and
 * NotificationManager. Saving data through TrackerStore arms an alarm in the reminder's slot.
 * fire() then delivers it, and tap() sends a notification action; each idles the main looper so
 * the broadcast receivers run before the assertions. Each test starts with notification permission
 * granted and an empty store. The diary reminder only shows once its stored due time has passed,
 * so the test rewrites that time before firing.
 */
package com.welrarix.axess.core.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.welrarix.axess.core.data.DepoInjection
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.TrackerStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderManagersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use reads the current shadow state instead of a copy made when
     * the test was built.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val store = TrackerStore(app)

    @Before
    fun setUp() {
        // Without this grant, the checks on posted notifications would have nothing to find.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { store.clearAll() }
    }

    /**
     * Alarms are told apart by their PendingIntent request code, which is the reminder id.
     * singleOrNull gives null both when the slot is empty and when it holds more than one alarm.
     */
    private fun alarm(slot: Int): ShadowAlarmManager.ScheduledAlarm? =
        alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).requestCode == slot }

    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        // Idling runs the broadcast and any posted work, so notifications exist before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(pending: android.app.PendingIntent) {
        pending.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The clock reaches the stored due time. */
    private fun makeDiaryDue() {
        val json = Json { ignoreUnknownKeys = true }
        // Only dueMillis changes; opt-in and other fields keep their stored values.
        val due = DiaryReminderManager.state(app).copy(dueMillis = System.currentTimeMillis() - 1)
        app.getSharedPreferences(DiaryReminderManager.PREFS, Context.MODE_PRIVATE).edit()
            .putString(DiaryReminderManager.KEY_STATE, json.encodeToString(DiaryReminderState.serializer(), due)).commit()
    }

    @Test
    fun diaryReminderIsArmedDeliveredSnoozedAndStopped() = runBlocking {
        NotificationPreferences.setShowDetails(app, true)
        DiaryReminderManager.setOptedIn(app, true)
        // Seconds are dropped because the entry stores only hour and minute.
        val encounter = LocalDateTime.now().minusHours(2).withSecond(0).withNano(0)
        val entry = SexDiaryEntry(epochDay = encounter.toLocalDate().toEpochDay(), timeOfDay = "%02d:%02d".format(encounter.hour, encounter.minute), partnerName = "Sam", newPartner = true)
        store.saveSexDiaryEntry(entry, scheduleReminder = true)
        val armed = alarm(Reminder.STI_TEST.id)!!
        // The STI test reminder is armed 14 days after the encounter, in the device's zone.
        assertEquals(encounter.atZone(ZoneId.systemDefault()).plusDays(14).toInstant().toEpochMilli(), armed.triggerAtTime)

        makeDiaryDue()
        fire(armed)
        val shown = notifications.getNotification(Reminder.STI_TEST.id)
        val copy = NotificationCopy.from(app)
        // The notification offers three actions in order: book a test, snooze, stop.
        assertEquals(listOf(copy.actionBookTest, copy.actionSnooze, copy.actionStop), shown.actions.map { it.title.toString() })
        assertEquals(DiaryReminderManager.ACTION_OPEN_DIARY, shadowOf(shown.contentIntent).savedIntent.action)

        val before = System.currentTimeMillis()
        tap(shown.actions[1].actionIntent)
        val snoozed = alarm(Reminder.STI_TEST.id)!!.triggerAtTime - before
        // Snoozing re-arms seven days ahead; the 60-second margin covers the time between taking
        // "before" and the tap.
        assertTrue(snoozed in 7 * 86_400_000L..7 * 86_400_000L + 60_000L)

        makeDiaryDue()
        fire(alarm(Reminder.STI_TEST.id)!!)
        // The third action is stop. It removes the alarm and clears the opt-in.
        tap(notifications.getNotification(Reminder.STI_TEST.id).actions[2].actionIntent)
        assertEquals(null, alarm(Reminder.STI_TEST.id))
        assertFalse(DiaryReminderManager.state(app).optedIn)
    }

    @Test
    fun depoInjectionArmsItsSlotAndTheReminderOpensTheTracker() = runBlocking {
        TrackerReminderManager.setOptedIn(app, Reminder.DEPO, true)
        val today = LocalDate.now()
        store.saveDepoInjection(DepoInjection(today.toEpochDay()))
        val armed = alarm(Reminder.DEPO.id)!!
        // A depot injection today arms its first milestone 63 days later at 20:00.
        assertEquals(today.plusDays(63).atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), armed.triggerAtTime)

        fire(armed)
        // Delivery re-plans off the main thread: wait until the slot holds the next milestone.
        val next = today.plusDays(70).atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        var shown = notifications.getNotification(Reminder.DEPO.id)
        // Waits up to 200 rounds of 50 ms, idling the looper each time, until both the
        // notification and the re-armed alarm appear.
        for (i in 0 until 200) {
            if (shown != null && alarm(Reminder.DEPO.id)?.triggerAtTime == next) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            shown = notifications.getNotification(Reminder.DEPO.id)
        }
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(TrackerReminderManager.ACTION_TRACKER_OPEN, open.action)
        assertEquals(Reminder.DEPO.id, open.getIntExtra("id", 0))
        // Tapping the notification opens MainActivity with the tracker action and the DEPO id as
        // an extra.
        assertEquals("com.welrarix.axess.MainActivity", open.component!!.className)
        // The delivered milestone is handled; the slot moves on to the next one.
        assertEquals(next, alarm(Reminder.DEPO.id)!!.triggerAtTime)
    }

    @Test
    fun turningNotificationsOffCancelsArmedAlarmsAndOnRestoresThem() = runBlocking {
        TrackerReminderManager.setOptedIn(app, Reminder.DEPO, true)
        store.saveDepoInjection(DepoInjection(LocalDate.now().toEpochDay()))
        DiaryReminderManager.setOptedIn(app, true)
        store.saveSexDiaryEntry(SexDiaryEntry(epochDay = LocalDate.now().toEpochDay() - 3, timeOfDay = "20:00", partnerName = "Kai", newPartner = true), scheduleReminder = true)
        // One alarm each for the depot and STI test slots.
        assertEquals(2, alarms.scheduledAlarms.size)

        NotificationPreferences.setRemindersEnabled(app, false)
        // Turning reminders off cancels every armed alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        NotificationPreferences.setRemindersEnabled(app, true)
        // Turning reminders back on re-arms them; only the STI slot is checked here.
        assertTrue(alarm(Reminder.STI_TEST.id) != null)
    }
}
