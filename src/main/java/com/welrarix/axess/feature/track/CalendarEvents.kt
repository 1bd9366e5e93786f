/*
 * Turns cycle, contraception, PrEP, diary and thread-check logs into one list of CalendarEvent
 * values. Each event gets a string id, a date built from an epoch day, a category, a tracker and
 * typed details. buildAllCalendarEvents merges the per-source builders and sorts the result with
 * calendarEventOrder. filterCalendarEvents narrows the list by category and applies the same
 * ordering again. Smaller helpers format labels and timestamps, decide whether an event can be
 * edited, and build week and month date ranges aligned to the locale's first day of week.
 */
package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.CHCMethod
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.DiaryContraceptionLogs
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.PrepPolicy
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.ThreadCheckLog

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.WeekFields
import java.util.Locale

/** Orders events by category, tracker, date, thread index, diary record and finally id. */
private val byCategory = compareBy<CalendarEvent> { it.category.ordinal }
private val byTracker = byCategory.thenBy { it.tracker.ordinal }
private val byDate = byTracker.thenBy { it.date }
/**
 * Non-thread events get index 0 and non-diary events get record 0L, so these keys only separate
 * events of the same kind that already tie on category, tracker and date.
 */
private val byThreadIndex = byDate.thenBy { (it.details as? CalendarDetails.Thread)?.index ?: 0 }
private val byDiaryRecord = byThreadIndex.thenBy { (it.details as? CalendarDetails.Diary)?.recordId ?: 0L }
/**
 * The final id tiebreak gives a fixed order to events whose earlier keys all match.
 */
val calendarEventOrder = byDiaryRecord.thenBy { it.id }
internal fun doseLabel(taken: Boolean): String = if (taken) "Taken" else "Not taken"
internal fun yesNo(value: Boolean): String = if (value) "Yes" else "No"
/**
 * Reads the system default zone and locale on every call, so the same millis can format
 * differently when device settings change.
 */
internal fun calendarTimestamp(millis: Long): String = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
  .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.getDefault()))
/**
 * The restart date is the log date plus the break length; for example, 7 days gives a restart one
 * week after the date.
 */
internal fun breakDetail(date: LocalDate, days: Int): String =
  "Recorded planned break: $days days · planned restart ${date.plusDays(days.toLong())}. See tracker for history assessment."
/**
 * Only 1 to 5 have labels; null or any other number gives null.
 */
fun calendarMoodLabel(mood: Int?): String? = when (mood) {
  1 -> "Very low"
  2 -> "Low"
  3 -> "Okay"
  4 -> "Good"
  5 -> "Very good"
  else -> null
}

/**
 * COC and POP both collapse to "Pills" and "Cycle" becomes "Period"; any other short name is
 * returned unchanged.
 */
fun filterCategory(short: String): String = when (short) {
  "COC", "POP" -> "Pills"
  "Cycle" -> "Period"
  else -> short
}

/** Build period events from daily logs. */
fun buildCalendarEvents(logs: List<CycleDayLog>): List<CalendarEvent> {
  val out = mutableListOf<CalendarEvent>()
  // Emits one event per log with an id keyed only by epoch day, so two logs for the same day
  // produce equal ids; a mood outside 1..5 and blank optional text fields become null.
  logs.forEach { d ->
    out.add(
      CalendarEvent(
        id = "period:${d.epochDay}",
        date = LocalDate.ofEpochDay(d.epochDay),
        category = CalendarCategory.PERIOD,
        tracker = CalendarTracker.PERIOD,
        details = CalendarDetails.Cycle(
          d.flow,
          d.pain,
          d.symptoms.toList(),
          d.mood.takeIf { it in 1..5 },
          d.cycleStart,
          d.cycleEnd,
          d.basalTemperature?.takeIf { it.isNotBlank() },
          d.cervicalMucus?.takeIf { it.isNotBlank() },
          d.ovulationTestResult?.takeIf { it.isNotBlank() },
        ),
        hasNote = !d.note.isNullOrBlank(),
      ),
    )
  }
  return out
}

/** Map structured contraception diary logs to unified events. */
fun buildContraceptionCalendarEvents(
  logs: DiaryContraceptionLogs,
  threads: List<ThreadCheckLog>,
): List<CalendarEvent> {
  val out = mutableListOf<CalendarEvent>()
  // The Depo details keep only whether an injection site was entered, not the site itself.
  logs.depo.forEach { i ->
    out += CalendarEvent(
      id = "depo:${i.epochDay}",
      date = LocalDate.ofEpochDay(i.epochDay),
      category = CalendarCategory.DEPO,
      tracker = CalendarTracker.DEPO,
      details = CalendarDetails.Depo(
        i.type,
        i.selfAdministered,
        !i.injectionSite.isNullOrBlank(),
      ),
      hasNote = !i.note.isNullOrBlank(),
    )
  }
  logs.coc.forEach { c ->
    out += CalendarEvent(
      id = "coc:${c.epochDay}",
      date = LocalDate.ofEpochDay(c.epochDay),
      category = CalendarCategory.PILLS,
      tracker = CalendarTracker.COC,
      details = CalendarDetails.Coc(
        c.takenToday,
        c.missedWindow,
        c.plannedBreakDays,
        c.regimen,
        c.weekOfPack,
        c.vomitingOrDiarrhoea,
        c.unprotectedSexWeek1,
      ),
      hasNote = !c.note.isNullOrBlank(),
    )
  }
  logs.pop.forEach { p ->
    out += CalendarEvent(
      id = "pop:${p.epochDay}",
      date = LocalDate.ofEpochDay(p.epochDay),
      category = CalendarCategory.PILLS,
      tracker = CalendarTracker.POP,
      details = CalendarDetails.Pop(
        p.type,
        p.takenToday,
        p.hoursLate,
        p.effectiveBleedingLevel,
        p.vomitingOrDiarrhoea,
      ),
      hasNote = !p.note.isNullOrBlank(),
    )
  }
  // The id includes the method name so a ring log and a patch log on the same day stay distinct;
  // every method other than RING is mapped to the patch category and tracker.
  logs.chc.forEach { ch ->
    out += CalendarEvent(
      id = "chc:${ch.method.name}:${ch.epochDay}",
      date = LocalDate.ofEpochDay(ch.epochDay),
      category = if (ch.method == CHCMethod.RING) CalendarCategory.RING else CalendarCategory.PATCH,
      tracker = if (ch.method == CHCMethod.RING) CalendarTracker.RING else CalendarTracker.PATCH,
      details = CalendarDetails.Chc(
        ch.method,
        ch.missedWindow,
        ch.plannedBreakDays,
        ch.regimen,
        ch.weekOfUse,
        ch.unprotectedSex,
      ),
      hasNote = !ch.note.isNullOrBlank(),
    )
  }
  // Emits one event per entry inside a thread check, with the entry's position in both the id and
  // the details, so same-day entries stay distinct and sort by byThreadIndex; all of them share
  // the parent log's note flag.
  threads.forEach { t ->
    t.events.forEachIndexed { index, e ->
      out += CalendarEvent(
        id = "thread:${t.epochDay}:$index",
        date = LocalDate.ofEpochDay(t.epochDay),
        category = CalendarCategory.THREADS,
        tracker = CalendarTracker.COIL,
        details = CalendarDetails.Thread(index, e.device, e.outcome),
        hasNote = !t.note.isNullOrBlank(),
      )
    }
  }
  return out
}

fun buildAllCalendarEvents(
  cycle: List<CycleDayLog>,
  contraception: DiaryContraceptionLogs,
  prep: List<PrepDoseLog>,
  diary: List<SexDiaryEntry>,
  threads: List<ThreadCheckLog>,
): List<CalendarEvent> {
  // The concatenation order is irrelevant because the merged list is sorted before it is returned.
  val out = (buildCalendarEvents(cycle) + buildContraceptionCalendarEvents(contraception, threads)).toMutableList()
  prep.forEach {
    // PrEP events carry the whole dose log as details and omit hasNote, so they take
    // CalendarEvent's default.
    out += CalendarEvent(
      id = "prep:${it.epochDay}",
      date = LocalDate.ofEpochDay(it.epochDay),
      category = CalendarCategory.PREP,
      tracker = CalendarTracker.PREP,
      details = CalendarDetails.Prep(it),
    )
  }
  // Diary ids use the entry id rather than the day, so several entries on one date remain separate
  // events.
  diary.forEach { entry ->
    out += CalendarEvent(
      id = "diary:${entry.id}",
      date = LocalDate.ofEpochDay(entry.epochDay),
      category = CalendarCategory.DIARY,
      tracker = CalendarTracker.DIARY,
      details = CalendarDetails.Diary(
        entry.id,
        entry.timeOfDay,
        entry.condomUsed,
        entry.newPartner,
        entry.prepCovered,
        entry.relationshipDuration,
        entry.relationshipUnit,
        entry.testedSinceTogether,
        entry.contraceptionSnapshot?.coverage,
      ),
      hasNote = !entry.note.isNullOrBlank(),
    )
  }
  return out.sortedWith(calendarEventOrder)
}

/**
 * Sorts again after filtering; an empty category set yields an empty list.
 */
fun filterCalendarEvents(events: List<CalendarEvent>, categories: Set<CalendarCategory>): List<CalendarEvent> =
  events.filter { it.category in categories }.sortedWith(calendarEventOrder)

/** Number of records beyond the first two, never negative. */
fun calendarOverflow(recordCount: Int): Int = (recordCount - 2).coerceAtLeast(0)

/**
 * Requires a tracker that supports editing and a date no later than today (today itself passes);
 * PrEP events must also fall on or after PrepPolicy.earliestDay.
 */
fun calendarCanEdit(event: CalendarEvent, today: LocalDate): Boolean =
  event.tracker.supportsEdit &&
    !event.date.isAfter(today) &&
    (event.tracker != CalendarTracker.PREP || event.date.toEpochDay() >= PrepPolicy.earliestDay)

fun calendarWeek(anchor: LocalDate, locale: Locale): List<LocalDate> {
  // Counts days back to the locale's first weekday; a Wednesday (3) with a Sunday start (7) gives
  // (3-7+7)%7 = 3, and with a Monday start gives 2.
  val offset = ((anchor.dayOfWeek.value - WeekFields.of(locale).firstDayOfWeek.value) + 7) % 7
  val start = anchor.minusDays(offset.toLong())
  return List(7) { start.plusDays(it.toLong()) }
}

fun calendarMonth(anchor: LocalDate, locale: Locale): List<LocalDate> {
  // The range runs from the start of the week holding the 1st to the end of the week holding the
  // last day, so its length is always a multiple of 7.
  val first = calendarWeek(anchor.withDayOfMonth(1), locale).first()
  val last = calendarWeek(anchor.withDayOfMonth(anchor.lengthOfMonth()), locale).last()
  // The day count is inclusive; for example, a span from first to last of 34 epoch days yields 35
  // dates.
  return List(((last.toEpochDay() - first.toEpochDay()) + 1L).toInt()) { first.plusDays(it.toLong()) }
}
