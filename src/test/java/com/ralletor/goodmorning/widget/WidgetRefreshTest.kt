package com.ralletor.goodmorning.widget

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Placed widgets redraw when JS writes new data (UpdateWidgets) and when the date changes. */
@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = WidgetHost(context)

    @After
    fun tearDown() = host.finish()

    private fun write(title: String, streak: Int) =
        WidgetHost.writeRoutines(context, listOf("r1"), listOf(title), listOf("07:00"), streaks = listOf(streak))

    @Test
    fun newDataFromJsRedrawsEveryPlacedWidget() {
        write("Stretch", 3)
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_52", "r1").commit()
        host.place(51, Widget::class.java)
        host.place(52, StreakWidget::class.java, 180, 110)

        host.deliverExplicit { UpdateWidgets().updateWidgets(context) }
        assertEquals(listOf("Stretch", "07:00"), host.awaitTexts(51) { "Stretch" in it })
        assertEquals(listOf("3 days", "Stretch"), host.awaitTexts(52) { "Stretch" in it })

        write("Yoga", 4)
        host.deliverExplicit { UpdateWidgets().updateWidgets(context) }
        assertEquals(listOf("4 days", "Yoga"), host.awaitTexts(52) { "Yoga" in it })
        // the grid's stored state is new too (Robolectric's list view keeps showing its first rows)
        val gridState = runBlocking {
            getAppWidgetState(context, WidgetGlanceStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(51))
        }
        assertEquals(listOf("Yoga"), gridState.routines.map { it.title })
    }

    @Test
    fun aDateChangeRedrawsTheWidgets() {
        write("Stretch", 3)
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_53", "r1").commit()
        host.place(53, StreakWidget::class.java, 180, 110)

        context.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))

        assertEquals(listOf("3 days", "Stretch"), host.awaitTexts(53) { "Stretch" in it })
    }
}
