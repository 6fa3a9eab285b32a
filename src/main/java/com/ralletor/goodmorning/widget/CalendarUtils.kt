package com.ralletor.goodmorning.widget

import android.content.Context
import com.ralletor.goodmorning.model.widget.RoutineLog
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Date helpers shared by the widgets. Dates are "yyyy-MM-dd", as in the routine logs. */
private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

/** Short weekday names, Monday first. */
fun getDaysOfWeek(): List<String> {
    val names = DateFormatSymbols.getInstance().shortWeekdays
    return listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
        Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY).map { names[it] }
}

/** Today's index in a Monday-first week (Monday = 0, Sunday = 6). */
fun getMondayFirstDayOfWeek(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7

/** Today's index in a Sunday-first week (Sunday = 0, Saturday = 6). */
fun getSundayFirstDayOfWeek(): Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1

/** Today's index in the week order that [startWeekOn] ("Mon" or "Sun") gives. */
fun getTodayDayIndex(startWeekOn: String): Int =
    if (startWeekOn == "Mon") getMondayFirstDayOfWeek() else getSundayFirstDayOfWeek()

/** The logs dated in the current week, which starts on Monday or, for "Sun", on Sunday. */
fun getThisWeekLogs(logs: List<RoutineLog>, startWeekOn: String = "Mon"): List<RoutineLog> {
    val start = Calendar.getInstance().apply {
        firstDayOfWeek = if (startWeekOn == "Mon") Calendar.MONDAY else Calendar.SUNDAY
        set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
    }
    val format = dateFormat()
    val week = (0..6).map { format.format(start.time).also { start.add(Calendar.DAY_OF_MONTH, 1) } }.toSet()
    return logs.filter { it.date in week }
}

/** Monday-first weekday indexes of the logs where [routineId] reached [level] (2 complete, 1 partial). */
fun getWeeklyWidgetDayIndex(routineId: String, logs: List<RoutineLog>, level: Int): List<Int> {
    val format = dateFormat()
    return logs.filter { it.routines[routineId] == level }.mapNotNull { log ->
        runCatching { format.parse(log.date) }.getOrNull()?.let { date ->
            (Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_WEEK) + 5) % 7
        }
    }
}

private fun routineDatesAtLevel(routineId: String, context: Context, level: Int): HashSet<String> =
    WidgetRoutineSharedPreferencesManager.getRoutineData(context).logData
        .filter { it.routines[routineId] == level }
        .mapTo(HashSet()) { it.date }

/** Dates on which [routineId] was completed. */
fun getCompletedRoutineDates(routineId: String, context: Context): HashSet<String> =
    routineDatesAtLevel(routineId, context, 2)

/** Dates on which [routineId] was partly done. */
fun getPartiallyCompletedRoutineDates(routineId: String, context: Context): HashSet<String> =
    routineDatesAtLevel(routineId, context, 1)

object CalendarUtils {
    /** Every date of the current month, in order. */
    fun generateCalendarDates(): List<String> {
        val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        val format = dateFormat()
        return (1..cal.getActualMaximum(Calendar.DAY_OF_MONTH)).map {
            cal.set(Calendar.DAY_OF_MONTH, it)
            format.format(cal.time)
        }
    }
}
