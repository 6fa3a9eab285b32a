/*
 * Robolectric tests for the routine grid Widget, rendered through WidgetHost. Routines, tags and
 * today's completion logs are written with WidgetHost.writeRoutines. Per-widget filters sit in the
 * widget prefs under keys ending in the widget id. The tests run onUpdate and check the rendered
 * texts and the deep links returned when views are tapped.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralletor.goodmorning.Widget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GridWidgetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = WidgetHost(context)
    /**
     * Log keys use this date format, so entries under today count as done today.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @After
    fun tearDown() = host.finish()

    @Test
    fun showsRoutinesOfTheSelectedTagsAndHidesCompletedOnes() {
        // r1 and r3 carry tag t1 and r2 carries t2; today's log marks r3 with a count of 2.
        WidgetHost.writeRoutines(
            context,
            ids = listOf("r1", "r2", "r3"),
            titles = listOf("Stretch", "Read", "Run"),
            times = listOf("07:00", "08:00", "09:00"),
            tags = listOf("t1", "t2", "t1"),
            extra = mapOf("tagList" to "t1:Morning||t2:Evening"),
            logs = mapOf(today to mapOf("r3" to 2)),
        )
        // Widget 11 shows only tag t1 and hides completed routines: of r1 and r3, r3 is done, so
        // only Stretch at 07:00 remains.
        WidgetHost.widgetPrefs(context).edit()
            .putStringSet("widget_tag_ids_11", setOf("t1"))
            .putBoolean("widget_show_completed_11", false)
            .commit()
        host.place(11, Widget::class.java)

        Widget().onUpdate(context, host.manager, intArrayOf(11))

        val view = host.await(11) { "Stretch" in WidgetHost.texts(it) }
        assertEquals(listOf("Stretch", "07:00"), WidgetHost.texts(view))
        assertEquals("routinery://home/r1/widget", host.tap(view, "Stretch"))
        // Tapping outside any routine, given as null, opens the routine list page.
        assertEquals("routinery://page/routinelist/widget_list_all_done", host.tap(view, null))
    }

    @Test
    fun whenEveryShownRoutineIsDoneAndHiddenItSaysAllAreCompleted() {
        WidgetHost.writeRoutines(context, listOf("r1"), listOf("Stretch"), listOf("07:00"), logs = mapOf(today to mapOf("r1" to 1)))
        // With r1 done and completed routines hidden, nothing is left to list.
        WidgetHost.widgetPrefs(context).edit().putBoolean("widget_show_completed_12", false).commit()
        host.place(12, Widget::class.java)

        Widget().onUpdate(context, host.manager, intArrayOf(12))

        assertEquals(listOf("All routines completed"), host.awaitTexts(12) { it.isNotEmpty() })
    }
}
