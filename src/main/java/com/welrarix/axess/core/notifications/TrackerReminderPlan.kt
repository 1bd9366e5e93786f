/*
 * Builds the list of dated reminder alarms for every contraception and PrEP method a user tracks,
 * then picks which alarm each notification slot should show next. `patchRing` and `changeBy` turn
 * profile data into the per-reminder dates that the snapshot carries. `candidates` reads that
 * snapshot and emits `TrackerAlarm` entries whose string keys identify each occurrence. The
 * reminder type, the method log, a local tag and the day go into each key. `next` takes those
 * candidates with the set of already handled keys and returns at most one alarm per slot.
 */
package com.welrarix.axess.core.notifications

import com.welrarix.axess.core.data.AxessDates
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessProfileData
import com.welrarix.axess.core.data.CHCMethod
import com.welrarix.axess.core.data.CHCMethodStatus
import com.welrarix.axess.core.data.CocStatus
import com.welrarix.axess.core.data.DepoReminderPlan
import com.welrarix.axess.core.data.PatchRingNext
import com.welrarix.axess.core.data.PopStatus
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.core.data.PrepReminderPlanItem
import com.welrarix.axess.core.data.ThreadDevice
import com.welrarix.axess.core.data.ThreadReminderPolicy
import com.welrarix.axess.core.data.ThreadReminderSettings
import com.welrarix.axess.core.data.TrackerHistoryAssessment
import com.welrarix.axess.core.data.patchRingNext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

object TrackerReminderPlan {
  /**
   * The value is a minute of the day: 20 * 60 = 1200, which is 20:00 local time.
   */
  const val DEFAULT_MINUTE_OF_DAY = 20 * 60
  /**
   * These two slot ids are used only by PrEP check alarms, so the checks do not share the daily
   * dose's slot. They must differ from every `Reminder.id`, because `next` merges alarms that
   * share a slot.
   */
  const val PREP_LOADING = 2214
  const val PREP_SEVEN_DAY = 2224
  val reminders: Set<Reminder> = setOf(
    Reminder.COC,
    Reminder.POP,
    Reminder.RING,
    Reminder.PATCH,
    Reminder.DEPO,
    Reminder.PREP,
    Reminder.THREAD_CHECK,
    Reminder.IMPLANT_CHANGE,
    Reminder.HORMONAL_COIL_CHANGE,
    Reminder.COPPER_COIL_CHANGE,
  )
  /**
   * Links each long-acting method to its change-by reminder. `reminderForDate` and `changeBy` both
   * look up dates through this map.
   */
  val changeByReminders = mapOf(
    AxessMethod.IMPLANT to Reminder.IMPLANT_CHANGE,
    AxessMethod.HORMONAL_COIL to Reminder.HORMONAL_COIL_CHANGE,
    AxessMethod.COPPER_COIL to Reminder.COPPER_COIL_CHANGE,
  )
  val changeByBodies = mapOf(
    Reminder.IMPLANT_CHANGE to "Your implant needs changing soon",
    Reminder.HORMONAL_COIL_CHANGE to "Your hormonal coil needs changing soon",
    Reminder.COPPER_COIL_CHANGE to "Your copper coil needs changing soon",
  )
  /**
   * The first string of each pair is the body for the off day and the second is the body for the
   * new week. The pair is destructured in that order inside `candidates`.
   */
  val patchRingBodies: Map<Reminder, Pair<String, String>> = mapOf(
    Reminder.PATCH to ("Take your patch off today" to "Time for a new patch"),
    Reminder.RING to ("Time to take your ring out" to "Time to put a new ring in"),
  )
  /**
   * Lists every slot id: one per reminder plus the two PrEP check slots.
   */
  val slots: List<Int> = reminders.map(Reminder::id) + listOf(PREP_LOADING, PREP_SEVEN_DAY)
  /**
   * Turns a profile date key back into its reminder, or null when no reminder matches. Change-by
   * keys match when `AxessDates.changeBy(method)` equals the key.
   */
  fun reminderForDate(key: String): Reminder? = when (key) {
    "patch" -> Reminder.PATCH
    "ring" -> Reminder.RING
    else -> changeByReminders.entries.firstOrNull { AxessDates.changeBy(it.key) == key }?.value
  }

  /**
   * A null method list counts as empty here, so nothing is returned. A stored epoch-day date is
   * converted to `LocalDate`, and the entry is dropped when `patchRingNext` yields null.
   */
  fun patchRing(profile: AxessProfileData): Map<Reminder, PatchRingNext> {
    val chosen = profile.methods ?: emptyList()
    return listOf(AxessMethod.PATCH to Reminder.PATCH, AxessMethod.RING to Reminder.RING).mapNotNull { (method, reminder) ->
      if (!chosen.contains(method.id)) return@mapNotNull null
      patchRingNext(method, profile.dates[method.id]?.let(LocalDate::ofEpochDay), profile.patchNumber)?.let { reminder to it }
    }.toMap()
  }

  /**
   * Keeps a change-by date only when it is stored under `AxessDates.changeBy(method)` and the
   * method is among the chosen ones.
   */
  fun changeBy(profile: AxessProfileData): Map<Reminder, Long> {
    val chosen = profile.methods ?: emptyList()
    return changeByReminders.mapNotNull { (method, reminder) ->
      profile.dates[AxessDates.changeBy(method)]?.takeIf { chosen.contains(method.id) }?.let { reminder to it }
    }.toMap()
  }

  /**
   * PREP owns three slots: its own id plus the loading and seven-day check slots.
   */
  fun slotsFor(reminder: Reminder): List<Int> =
    if (reminder == Reminder.PREP) listOf(reminder.id, PREP_LOADING, PREP_SEVEN_DAY) else listOf(reminder.id)

  // Every day of the first week, then the 3rd and 7th day of each later week.
  fun followUpDays(start: Long, through: Long): List<Long> = if (through < start) emptyList() else {
    // Limits the scan to the last 741 days so the list stays bounded. For example, with start = 0
    // and through = 20 the result is days 0–6, then 9, 13, 16 and 20.
    val first = maxOf(start, through - 740)
    (first..through).filter { day ->
      val days = day - start
      days < 7 || listOf(2L, 6L).contains((days - 7) % 7)
    }
  }

  /**
   * Produces every alarm from today up to 370 days ahead, with no deduplication. Callers pass the
   * result to `next` together with the keys already handled.
   */
  fun candidates(
    snapshot: TrackerReminderSnapshot,
    settings: ThreadReminderSettings,
    now: Long,
    zone: ZoneId,
    prepAfter: Long = now,
    minuteOfDay: Int = DEFAULT_MINUTE_OF_DAY,
    frequency: (NotificationPreferences.Category) -> ReminderFrequency = ReminderFrequencyPolicy::default,
  ): List<TrackerAlarm> {
    // Today is the local epoch day in `zone`, so day boundaries follow the user's time zone.
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toEpochDay()
    val windowEnd = today + 370
    // Clamping to 0..1439 keeps the hour within 0–23 and the minute within 0–59. For example, 1200
    // becomes 20:00.
    val alarmMinute = minuteOfDay.coerceIn(0, 1439)
    val result = mutableListOf<TrackerAlarm>()
    fun time(day: Long): Long = LocalDate.ofEpochDay(day).atTime(alarmMinute / 60, alarmMinute % 60).atZone(zone).toInstant().toEpochMilli()
    fun add(reminder: Reminder, local: String, day: Long, body: String, device: ThreadDevice? = null) {
      // The key name.local.day has to be unique for each occurrence, because `next` compares keys
      // against the handled set. Slot and group are both the reminder id.
      result += TrackerAlarm(reminder.id, reminder.id, "${reminder.name}.$local.$day", time(day), body, device)
    }
    fun followUp(
      reminder: Reminder,
      assessment: TrackerHistoryAssessment?,
      plannedEnd: Long? = null,
    ) {
      // A needed follow-up starts on the assessment's follow-up day. Otherwise the planned break
      // end is used, but only when the assessment is in `PLANNED_BREAK`. With neither, no
      // follow-up is added, and the days counted begin the day after start.
      val start =
        if (assessment?.followUpNeeded == true) {
          assessment.followUpStartDay
        } else plannedEnd?.takeIf {
          assessment?.state == TrackerHistoryAssessment.State.PLANNED_BREAK
        }
      if (start == null) return
      ReminderFrequencyPolicy.followUpDays(
        frequency(reminder.category),
        start + 1,
        windowEnd,
      ).forEach { day ->
        add(
          reminder,
          "followup.$start",
          day,
          "A saved ${reminder.name.lowercase(Locale.ROOT)} log needs attention. Open your tracker for advice and record what you did. This reminder does not confirm protection.",
        )
      }
    }
    val contraception = snapshot.contraception
    // Finds the latest CHC log of the method on or before `epochDay` and returns its day plus its
    // planned break days. For example, a log on day 100 with a break of 7 gives 107. The result is
    // null when there is no log or no break.
    fun restartAfter(epochDay: Long, method: CHCMethod): Long? =
      contraception.chc
        .filter { it.method == method && it.epochDay <= epochDay }
        .maxByOrNull { it.epochDay }
        ?.let { log -> log.plannedBreakDays?.let { log.epochDay + it } }
    // Applies the same latest-log-plus-break rule to combined pill logs up to today.
    val combinedBreak = contraception.coc
      .filter { it.epochDay <= today }
      .maxByOrNull { it.epochDay }
      ?.let { log -> log.plannedBreakDays?.let { log.epochDay + it } }
    if (uses(snapshot, AxessMethod.COMBINED_PILL)) {
      followUp(
        Reminder.COC,
        CocStatus.from(contraception.coc, today, today).history,
        combinedBreak,
      )
    }
    if (uses(snapshot, AxessMethod.MINI_PILL)) {
      followUp(
        Reminder.POP,
        PopStatus.from(
          contraception.pop,
          today,
          Instant.ofEpochMilli(now),
          zone,
        ).history,
      )
    }
    if (uses(snapshot, AxessMethod.RING)) {
      followUp(
        Reminder.RING,
        CHCMethodStatus.from(
          contraception.chc,
          CHCMethod.RING,
          today,
          today,
          Instant.ofEpochMilli(now),
          zone,
        ).history,
        restartAfter(today, CHCMethod.RING),
      )
    }
    if (uses(snapshot, AxessMethod.PATCH)) {
      followUp(
        Reminder.PATCH,
        CHCMethodStatus.from(
          contraception.chc,
          CHCMethod.PATCH,
          today,
          today,
          Instant.ofEpochMilli(now),
          zone,
        ).history,
        restartAfter(today, CHCMethod.PATCH),
      )
    }
    if (uses(snapshot, AxessMethod.INJECTION)) {
      contraception.depo
        .filter { it.epochDay <= today }
        .maxByOrNull { it.epochDay }
        ?.let { injection ->
          val depoFrequency = frequency(Reminder.DEPO.category)
          // Milestones run from the injection day to 84 days later. The overdue milestone is
          // skipped here because the overdue loop below covers it.
          DepoReminderPlan(injection.epochDay, injection.epochDay + 84).milestones
            .filter {
              it.id != "overdue" &&
                ReminderFrequencyPolicy.keepsDepoMilestone(
                  depoFrequency,
                  it.id,
                )
            }.forEach { milestone ->
              add(
                Reminder.DEPO,
                "${injection.epochDay}.${milestone.id}",
                milestone.epochDay,
                if (
                  milestone.id == "one-week-after"
                ) {
                  "Your recorded 14-week window ends in one week. " +
                    "Contact your clinic to arrange your injection; " +
                    "this is not a guarantee of protection."
                } else milestone.message,
              )
            }
          // Overdue alarms start 99 days after the injection, which is the day after 14 weeks (98
          // days), and continue through the end of the window.
          ReminderFrequencyPolicy.depoOverdueDays(
            depoFrequency,
            injection.epochDay + 99,
            windowEnd,
          ).forEach { day ->
            add(
              Reminder.DEPO,
              "${injection.epochDay}.overdue",
              day,
              "Your injection is late. You might not be protected. " +
                "Use condoms and book your injection as soon as you can. " +
                "Had sex since missing it? Get emergency contraception as soon as possible. " +
                "A copper coil from an axess clinic works best. Pills are free from pharmacies.",
            )
          }
        }
    }
    val prepFrequency = frequency(Reminder.PREP.category)
    PrepPolicy.reminderPlan(snapshot.prep, now, zone, prepAfter)
      .filter { item ->
        ReminderFrequencyPolicy.keepsPrep(
          prepFrequency,
          item.kind,
        )
      }
      .forEach { item ->
      val slot =
        when (item.kind) {
          PrepReminderPlanItem.Kind.DAILY_DOSE -> Reminder.PREP.id
          PrepReminderPlanItem.Kind.LOADING_CHECK -> PREP_LOADING
          PrepReminderPlanItem.Kind.SEVEN_DAY_CHECK -> PREP_SEVEN_DAY
        }
      // PrEP alarms use the plan's own id and time instead of `alarmMinute`. The slot changes with
      // the kind while the group stays the PREP id.
      result += TrackerAlarm(slot, Reminder.PREP.id, item.id, item.epochMillis, item.body)
    }
    // Only days from today onward are kept. The local key records how many days the alarm falls
    // before the change date: a change on day 500 with an alarm on day 493 gives "500.7".
    snapshot.changeBy.forEach { (type, epochDay) ->
      ReminderFrequencyPolicy.changeByDays(frequency(type.category), epochDay)
        .filter { it >= today }
        .forEach { add(type, "$epochDay.${epochDay - it}", it, changeByBodies.getValue(type)) }
    }
    snapshot.patchRing.forEach { (reminderType, next) ->
      val (offMessage, newMessage) = patchRingBodies.getValue(reminderType)
      // When there is no off day, `newWeek` below is true for every day.
      val off = next.off?.toEpochDay()
      ReminderFrequencyPolicy.patchRingDays(
        frequency(reminderType.category),
        off,
        next.next.toEpochDay(),
      ).filter { it >= today }
        .forEach { day ->
          val newWeek = off == null || day != off
          add(
            reminderType,
            "2026.${next.next.toEpochDay()}.${if (newWeek) "new" else "off"}.$day",
            day,
            if (newWeek) newMessage else offMessage,
          )
        }
    }
    // The coil method follows the thread settings: copper only for `IUD_COPPER`, hormonal for
    // every other device.
    val coilMethod =
      if (settings.device == ThreadDevice.IUD_COPPER) AxessMethod.COPPER_COIL else AxessMethod.HORMONAL_COIL
    if (
      uses(snapshot, coilMethod) &&
      ReminderFrequencyPolicy.keepsThreadChecks(
        frequency(Reminder.THREAD_CHECK.category),
      )
    ) {
      // The local key includes every thread setting, so changing any of them produces new keys
      // that the handled set does not yet contain.
      ThreadReminderPolicy.plan(settings, snapshot.bleedEnds, snapshot.threads, today, windowEnd)
        .dueEpochDays
        .forEach { day ->
          add(
            Reminder.THREAD_CHECK,
            "${settings.device}.${settings.activatedEpochDay}.${settings.anchorEpochDay}.${settings.intervalMonths}.${settings.timing}",
            day,
            "Time to check your coil threads. Open axess to confirm how they feel, or postpone by 3 days. A thread check cannot guarantee the coil is in place.",
            settings.device,
          )
        }
    }
    return result
  }
  /**
   * A null chosen list means every method counts as used, unlike `patchRing` and `changeBy`, which
   * then return nothing.
   */
  private fun uses(snapshot: TrackerReminderSnapshot, method: AxessMethod): Boolean {
    val chosen = snapshot.chosen
    return chosen == null || chosen.contains(method.id)
  }

  /**
   * For each slot, this returns the latest alarm already due if it is unhandled; otherwise it
   * returns the earliest unhandled future alarm. For example, with alarms at 10 and 20 and now =
   * 15, it returns 10 unless 10 is handled, in which case it returns 20. Older due alarms are
   * never considered, and a slot with nothing left returns no alarm.
   */
  fun next(candidates: List<TrackerAlarm>, handled: Set<String>, now: Long): List<TrackerAlarm> =
    candidates.groupBy(TrackerAlarm::slot).mapNotNull { (_, alarms) ->
      alarms.filter { it.at <= now }.maxByOrNull { it.at }
        ?.takeIf { it.key !in handled }
        ?: alarms.filter { it.at > now && it.key !in handled }.minByOrNull { it.at }
    }

  /**
   * True only when a date goes from absent to present.
   */
  fun turnsReminderOn(old: LocalDate?, date: LocalDate?) = old == null && date != null
}
