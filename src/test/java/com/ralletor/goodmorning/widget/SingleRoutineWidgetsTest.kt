/*
 * Renders each single-routine widget through its own receiver in Robolectric, then checks what it
 * shows and where a tap leads. Each test does the same steps in order. It writes the routine
 * bundle into the DATA prefs through WidgetHost and binds a routine id to a widget id in the
 * widget prefs. It then places the widget at a given size and calls onUpdate. Because Glance
 * composes off the main thread, the test polls the host until the rendered view holds the expected
 * text. Texts and drawable resource ids are read back from the view tree, and the first clickable
 * view is followed to the deep link it starts.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The calendar, weekly, streak and attendance streak widgets, each through its receiver. */
@RunWith(RobolectricTestRunner::class)
class SingleRoutineWidgetsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created for each test. Its init switches WorkManager to a synchronous executor before any
     * widget is updated.
     */
    private val host = WidgetHost(context)
    /**
     * Uses the yyyy-MM-dd form in the default locale, so the log written below is keyed by today's
     * date.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * Cancels all WorkManager work and idles the main looper for a second, so no widget session
     * carries into the next test.
     */
    @After
    fun tearDown() = host.finish()

    /**
     * Two routines, so each test proves it shows the chosen routine and not simply the only one.
     * r1 has streak 5 and a log value of 2 for today; r2 has streak 40. The startWeekOn and
     * attendanceStreak values travel as extra top-level keys in the bundle.
     */
    private fun writeRoutine(available: Boolean = true, startWeekOn: String = "Sun") = WidgetHost.writeRoutines(
        context,
        ids = listOf("r1", "r2"),
        titles = listOf("Run", "Read"),
        times = listOf("06:30", "21:00"),
        streaks = listOf(5, 40),
        extra = mapOf("startWeekOn" to startWeekOn, "attendanceStreak" to "12"),
        logs = mapOf(today to mapOf("r1" to 2)),
        available = available,
    )

    /**
     * Uses the key the widget state is read by, widget_routine_id_<id>. commit() writes
     * synchronously, so the binding exists before onUpdate runs.
     */
    private fun chooseRoutine(widgetId: Int, routineId: String) =
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_$widgetId", routineId).commit()

    @Test
    fun calendarShowsTheMonthOfTheChosenRoutineAndOpensItsTodoList() {
        writeRoutine()
        chooseRoutine(21, "r1")
        host.place(21, CalendarWidget::class.java, 180, 220)

        // onUpdate is called directly on a fresh receiver instance rather than reached through a
        // broadcast.
        CalendarWidget().onUpdate(context, host.manager, intArrayOf(21))

        val view = host.await(21) { "Run" in WidgetHost.texts(it) }
        // The current month's day count; for example, 31 in January means every number from 1 to
        // 31 must appear among the texts.
        val days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)
        assertTrue(WidgetHost.texts(view).containsAll((1..days).map { it.toString() }))
        assertFalse(R.drawable.widget_unlock in WidgetHost.images(view))
        assertEquals("routinery://page/todolist/r1/widget", host.tap(view, null))
    }

    @Test
    fun calendarIsLockedAndLeadsToTheSubscriptionWhenWidgetsAreNotAvailable() {
        writeRoutine(available = false)
        chooseRoutine(22, "r1")
        host.place(22, CalendarWidget::class.java, 180, 220)

        CalendarWidget().onUpdate(context, host.manager, intArrayOf(22))

        val view = host.await(22) { "Run" in WidgetHost.texts(it) }
        // With availableWidget set to false, the same calendar still shows the title. It adds the
        // unlock image and sends the tap to the subscribe page instead.
        assertTrue(R.drawable.widget_unlock in WidgetHost.images(view))
        assertEquals("routinery://page/subscribe/widget", host.tap(view, null))
    }

    @Test
    fun weeklyShowsTheWeekFromMondayWithTodayDone() {
        writeRoutine(startWeekOn = "Mon")
        chooseRoutine(23, "r1")
        host.place(23, WeeklyWidget::class.java, 250, 110)

        WeeklyWidget().onUpdate(context, host.manager, intArrayOf(23))

        val view = host.await(23) { "Run" in WidgetHost.texts(it) }
        // The list is exact: title, time, then seven day letters beginning with Monday because
        // startWeekOn is Mon.
        assertEquals(listOf("Run", "06:30", "M", "T", "W", "T", "F", "S", "S"), WidgetHost.texts(view))
        // Only today has a log, with value 2, so exactly one day gets the complete background.
        assertEquals(1, WidgetHost.images(view).count { it == R.drawable.widget_weekly_complete_background })
        assertEquals("routinery://page/todolist/r1/widget", host.tap(view, null))
    }

    @Test
    fun streakShowsTheDaysAndLevelOfTheChosenRoutine() {
        writeRoutine()
        chooseRoutine(24, "r1")
        host.place(24, StreakWidget::class.java, 180, 110)

        StreakWidget().onUpdate(context, host.manager, intArrayOf(24))

        val view = host.await(24) { "Run" in WidgetHost.texts(it) }
        // r1's streak of 5 renders as "5 days"; r2's streak of 40 must not appear.
        assertEquals(listOf("5 days", "Run"), WidgetHost.texts(view))
        assertTrue(R.drawable.widget_level_small_sprout in WidgetHost.images(view))
        assertEquals("routinery://page/todolist/r1/widget", host.tap(view, null))
    }

    @Test
    fun aWidgetWithoutARoutineAsksToBeEditedAndIgnoresTaps() {
        writeRoutine()
        // No routine id is written for widget 25.
        host.place(25, StreakWidget::class.java, 180, 110)

        StreakWidget().onUpdate(context, host.manager, intArrayOf(25))

        val view = host.await(25) { "Edit widget" in WidgetHost.texts(it) }
        // A clickable view exists, since tap fails when there is none, but the tap starts no
        // activity with a deep link within its tries, so it returns null.
        assertEquals(null, host.tap(view, null))
    }

    @Test
    fun attendanceStreakShowsTheStreakAndOpensTheAnalysis() {
        writeRoutine()
        // No routine is chosen here; the widget reads attendanceStreak, 12, from the routine
        // bundle.
        host.place(26, AttendanceStreakWidget::class.java, 180, 92)

        AttendanceStreakWidget().onUpdate(context, host.manager, intArrayOf(26))

        val view = host.await(26) { "12" in WidgetHost.texts(it) }
        assertEquals(listOf("Attendance streak", "12"), WidgetHost.texts(view))
        // This is the plain sprout drawable, not the small sprout that the streak widget shows for
        // 5 days.
        assertTrue(R.drawable.widget_level_sprout in WidgetHost.images(view))
        assertEquals("routinery://page/analysis", host.tap(view, null))
    }
}
