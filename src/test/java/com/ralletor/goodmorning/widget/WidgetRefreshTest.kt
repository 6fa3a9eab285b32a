/*
 * Checks that widgets already placed redraw after storage writes and after a date change, without
 * the test calling onUpdate. The first test starts the React host to obtain the SharedStorage
 * native module and writes through it. deliverExplicit makes each explicit broadcast reach only
 * the receiver it names. The second test sends ACTION_DATE_CHANGED. Results are read from the
 * rendered views or, for the grid, from its stored Glance state.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import com.facebook.react.bridge.ReactApplicationContext
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.R
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.module.SharedStorage
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Placed widgets redraw when JS writes data (SharedStorage → UpdateWidgets) and when the date changes. */
@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = WidgetHost(context)

    @After
    fun tearDown() = host.finish()

    @Test
    fun everyPlacedWidgetRedrawsWhenJsWritesData() {
        WidgetHost.writeRoutines(context, listOf("r1"), listOf("Stretch"), listOf("07:00"), streaks = listOf(3))
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_52", "r1").commit()
        host.place(51, Widget::class.java)
        // A grid widget and a streak widget, so a single write has to reach two different
        // providers.
        host.place(52, StreakWidget::class.java, 180, 110)
        val app: MainApplication = ApplicationProvider.getApplicationContext()
        app.reactHost.start()
        val storage = (app.reactHost.currentReactContext as ReactApplicationContext).getNativeModule("SharedStorage") as SharedStorage

        // Changing availability alone triggers a redraw: the streak widget gains the unlock image
        // and keeps its texts.
        host.deliverExplicit { storage.setAvailableWidget("false") }
        val streak = host.await(52) { R.drawable.widget_unlock in WidgetHost.images(it) }
        assertEquals(listOf("3 days", "Stretch"), WidgetHost.texts(streak))
        assertEquals(listOf("Stretch", "07:00"), host.awaitTexts(51) { "Stretch" in it })

        // Writes today's log for r1 with value 2, keyed by LocalDate.now() in ISO form.
        host.deliverExplicit { storage.setLogData(JSONObject().put(LocalDate.now().toString(), JSONObject().put("r1", 2)).toString()) }
        // each widget keeps its own state: the grid's now holds today's completion
        val gridId = GlanceAppWidgetManager(context).getGlanceIdBy(51)
        // Polls up to 100 times, 50 ms apart, because the update runs asynchronously. It returns
        // as soon as the single routine reads as completed.
        repeat(100) {
            if (runBlocking { getAppWidgetState(context, WidgetGlanceStateDefinition, gridId) }.routines.single().isCompleted) return
            Thread.sleep(50)
        }
        fail("the grid widget's state never took today's log")
    }

    @Test
    fun aDateChangeRedrawsTheWidgets() {
        WidgetHost.writeRoutines(context, listOf("r1"), listOf("Stretch"), listOf("07:00"), streaks = listOf(3))
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_53", "r1").commit()
        host.place(53, StreakWidget::class.java, 180, 110)

        // Nothing else prompts a render here, so the widget is drawn only in response to this
        // broadcast.
        context.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))

        assertEquals(listOf("3 days", "Stretch"), host.awaitTexts(53) { "Stretch" in it })
    }
}
