package com.ralletor.goodmorning.widget

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import com.facebook.react.bridge.ReactApplicationContext
import com.ralletor.goodmorning.MainApplication
import com.ralletor.goodmorning.Widget
import com.ralletor.goodmorning.module.SharedStorage
import rnhost.RecordingPromise
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Placed widgets redraw when JS sets new data (SharedStorage → UpdateWidgets) and when the date changes. */
@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val host = WidgetHost(context)

    @After
    fun tearDown() = host.finish()

    @Test
    fun routinesSetFromJsRedrawEveryPlacedWidget() {
        val app: MainApplication = ApplicationProvider.getApplicationContext()
        app.reactHost.start()
        // AppPackage.getModule("SharedStorage", context) builds it this way
        val storage = SharedStorage(app.reactHost.currentReactContext as ReactApplicationContext)
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_52", "r1").commit()
        host.place(51, Widget::class.java)
        host.place(52, StreakWidget::class.java, 180, 110)

        host.deliverExplicit { storage.set(WidgetHost.routineJson(listOf("r1"), listOf("Stretch"), listOf("07:00"), streaks = listOf(3)), RecordingPromise()) }
        assertEquals(listOf("Stretch", "07:00"), host.awaitTexts(51) { "Stretch" in it })
        assertEquals(listOf("3 days", "Stretch"), host.awaitTexts(52) { "Stretch" in it })

        host.deliverExplicit { storage.set(WidgetHost.routineJson(listOf("r1"), listOf("Yoga"), listOf("07:00"), streaks = listOf(4)), RecordingPromise()) }
        assertEquals(listOf("4 days", "Yoga"), host.awaitTexts(52) { "Yoga" in it })
        // the grid's stored state is new too (Robolectric's list view keeps showing its first rows)
        val gridState = runBlocking {
            getAppWidgetState(context, WidgetGlanceStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(51))
        }
        assertEquals(listOf("Yoga"), gridState.routines.map { it.title })
    }

    @Test
    fun aDateChangeRedrawsTheWidgets() {
        WidgetHost.writeRoutines(context, listOf("r1"), listOf("Stretch"), listOf("07:00"), streaks = listOf(3))
        WidgetHost.widgetPrefs(context).edit().putString("widget_routine_id_53", "r1").commit()
        host.place(53, StreakWidget::class.java, 180, 110)

        context.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))

        assertEquals(listOf("3 days", "Stretch"), host.awaitTexts(53) { "Stretch" in it })
    }
}
