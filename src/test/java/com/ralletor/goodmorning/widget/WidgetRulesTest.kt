/*
 * Exercises the date helpers and WidgetStateRepository's state builders directly, without placing
 * or rendering any widget. Each state test writes routines and logs into the DATA prefs and binds
 * a routine or checklist to a widget id in the widget prefs. It then loads a weekly, calendar or
 * checklist state and checks per-day statuses or item counts. Expected values are computed from
 * today's date, so the assertions hold on any weekday or day of the month. One test checks that a
 * calendar cell view reused for another day drops its background.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import android.widget.GridView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.model.widget.RoutineLog
import com.ralletor.goodmorning.widget.calendar.CalendarGridItemAdapter
import com.ralletor.goodmorning.widget.glance.state.CalendarDayStatus
import com.ralletor.goodmorning.widget.glance.state.WeekDayStatus
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters.previousOrSame

/** The date helpers and the rules the widget states are built by. */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now()
    /**
     * The Monday and Sunday on or before today, which start the week under each startWeekOn
     * setting; on a Monday, monday equals today.
     */
    private val monday = today.with(previousOrSame(DayOfWeek.MONDAY))
    private val sunday = today.with(previousOrSame(DayOfWeek.SUNDAY))

    @Test
    fun theWeekStartsOnMondayOrSunday() {
        // Nine days, today and the eight before it. Both week starts are at most six days back, so
        // some logs must always be dropped.
        val logs = (-8..0).map { RoutineLog(today.plusDays(it.toLong()).toString(), mapOf("r1" to 2)) }
        assertEquals(logs.filter { !LocalDate.parse(it.date).isBefore(monday) }, getThisWeekLogs(logs, "Mon"))
        assertEquals(logs.filter { !LocalDate.parse(it.date).isBefore(sunday) }, getThisWeekLogs(logs, "Sun"))

        // DayOfWeek.value runs from Monday 1 to Sunday 7. Subtracting one gives a Monday-based
        // index, and modulo 7 gives a Sunday-based one, where Sunday's 7 becomes 0.
        assertEquals(today.dayOfWeek.value - 1, getTodayDayIndex("Mon"))
        assertEquals(today.dayOfWeek.value % 7, getTodayDayIndex("Sun"))
        // With 2 as the last argument, a log value of 2 on Monday yields index 0, while a value of
        // 1 yields no index.
        assertEquals(listOf(0), getWeeklyWidgetDayIndex("r1", listOf(RoutineLog(monday.toString(), mapOf("r1" to 2))), 2))
        assertEquals(emptyList<Int>(), getWeeklyWidgetDayIndex("r1", listOf(RoutineLog(monday.toString(), mapOf("r1" to 1))), 2))

        // One ISO date string per day of the current month, starting with the 1st.
        val month = CalendarUtils.generateCalendarDates()
        assertEquals(today.lengthOfMonth(), month.size)
        assertEquals(today.withDayOfMonth(1).toString(), month.first())
    }

    @Test
    fun weeklyStateMarksCompleteAndPartialDaysFromTheWeekStart() {
        // A second day in the same Monday-based week that is not today: Monday, or Tuesday when
        // today is Monday.
        val partialDay = if (today == monday) today.plusDays(1) else monday
        WidgetHost.writeRoutines(
            context, listOf("r1"), listOf("Run"), listOf("06:30"),
            extra = mapOf("startWeekOn" to "Mon"),
            logs = mapOf(today.toString() to mapOf("r1" to 2), partialDay.toString() to mapOf("r1" to 1)),
            available = false,
        )
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_61", "r1").commit()

        val state = WidgetStateRepository(context).loadWeeklyState(61)

        val week = state.routines.single().weeklyStatus
        // The index is the day-of-week value minus one, because the week starts on Monday.
        assertEquals(WeekDayStatus.COMPLETE, week[today.dayOfWeek.value - 1])
        assertEquals(WeekDayStatus.PARTIAL, week[partialDay.dayOfWeek.value - 1])
        // Of seven days, one is complete and one partial, which leaves five marked NONE.
        assertEquals(5, week.count { it == WeekDayStatus.NONE })
        assertEquals(today.dayOfWeek.value - 1, state.todayDayIndex)
        assertFalse(state.isAvailable)
    }

    @Test
    fun calendarStateStartsOnSundayWithBlankCellsAndMarksTheMonthsDays() {
        // The 1st of the month, or the 2nd when today is the 1st, so the partial day never
        // coincides with today's complete one.
        val partialDay = if (today.dayOfMonth == 1) today.plusDays(1) else today.withDayOfMonth(1)
        WidgetHost.writeRoutines(
            context, listOf("r1"), listOf("Run"), listOf("06:30"),
            logs = mapOf(today.toString() to mapOf("r1" to 2), partialDay.toString() to mapOf("r1" to 1)),
        )
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_62", "r1").commit()

        val state = WidgetStateRepository(context).loadCalendarState(62)

        val cells = state.routines.single().calendarStatus
        // The grid starts on Sunday, so the number of leading blanks is the 1st's weekday value
        // mod 7. A month starting on Wednesday (3) gets three blanks; one starting on Sunday (7)
        // gets none.
        val blanks = today.withDayOfMonth(1).dayOfWeek.value % 7
        assertTrue(cells.take(blanks).all { it.date == "" && !it.isCurrentMonth })
        // Blank cells plus one cell per day, with no trailing cells.
        assertEquals(blanks + today.lengthOfMonth(), cells.size)
        assertEquals(CalendarDayStatus.COMPLETE, cells.single { it.date == today.toString() }.status)
        assertEquals(CalendarDayStatus.PARTIAL, cells.single { it.date == partialDay.toString() }.status)
        assertTrue(state.isAvailable)
    }

    @Test
    fun aCalendarCellReusedForAPlainDayLosesTheCompletedMark() {
        val month = CalendarUtils.generateCalendarDates()
        // The month's first date goes in the first set, which the test expects to give that cell a
        // background; the second set is empty.
        val adapter = CalendarGridItemAdapter(context, month, hashSetOf(month[0]), hashSetOf(), android.graphics.Color.WHITE, 255, "r1")
        // The 1st's weekday value mod 7, the same blank count as in the calendar state, used here
        // as the 1st's position.
        val firstDay = today.withDayOfMonth(1).dayOfWeek.value % 7
        val grid = GridView(context)

        val cell = adapter.getView(firstDay, null, grid)
        assertNotNull(cell.findViewById<TextView>(R.id.day_text).background)
        // Passing the same view back as convertView for the next position mimics GridView
        // recycling, and the old background must be cleared.
        adapter.getView(firstDay + 1, cell, grid)
        assertNull(cell.findViewById<TextView>(R.id.day_text).background)
    }

    @Test
    fun aWidgetWithoutARoutineGetsNoRoutineData() {
        WidgetHost.writeRoutines(context, listOf("r1"), listOf("Run"), listOf("06:30"), logs = mapOf(today.toString() to mapOf("r1" to 2)))

        // No routine id was written for widget 63.
        val state = WidgetStateRepository(context).loadCalendarState(63)

        // Falls back to the id "default_routine" with a single routine entry whose calendar is
        // empty.
        assertEquals("default_routine", state.routineId)
        assertTrue(state.routines.single().calendarStatus.isEmpty())
    }

    @Test
    fun checklistAutoResetUnchecksItemsOncePerResetTime() {
        val data = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
        // autoResetCompleted is true and the only item is checked, so the first load has to
        // uncheck it.
        data.edit().putString("checkListData", """{"c1":{"id":"c1","name":"Evening","autoResetCompleted":true,
            "dayEndingTime":1,"list":[{"id":"i1","itemName":"Teeth","checked":true,"order":0}]}}""").commit()
        WidgetHost.widgetPrefs(context).edit().putString("widget_checklist_id_64", "c1").commit()
        val repository = WidgetStateRepository(context)

        val first = runBlocking { repository.loadCheckListState(64) }
        assertEquals(0, first.checkLists.single().checkedItemCount)
        // The reset time is stored per checklist id in the widget prefs, so a later load can tell
        // that a reset already happened.
        assertTrue(WidgetHost.widgetPrefs(context).getLong("checkListLastResetAt_c1", 0) > 0)

        // checked again after the reset: it stays checked until the next reset time
        val json = JSONObject(data.getString("checkListData", "{}")!!)
        // Re-checks the item directly in the stored JSON after the first reset.
        json.getJSONObject("c1").getJSONArray("list").getJSONObject(0).put("checked", true)
        data.edit().putString("checkListData", json.toString()).commit()
        // The same repository loads again after the reset recorded above; the re-check survives,
        // giving 1 checked of 1.
        val second = runBlocking { repository.loadCheckListState(64) }
        assertEquals(1, second.checkLists.single().checkedItemCount)
        assertEquals(1, second.checkLists.single().totalItemCount)
    }
}
