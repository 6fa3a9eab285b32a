/*
 * Base receiver for the Glance widgets. It redraws widgets on a normal update and on date, time or
 * time-zone change broadcasts. For each widget id it loads fresh state through the subclass's
 * loadStateForId, stores it as the widget's Glance state, and then redraws it. The work runs on a
 * background coroutine, and the broadcast is kept open until it finishes.
 */
package com.ralletor.goodmorning.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.state.updateAppWidgetState
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Base of the Glance widget receivers: on an update, and when the date, time or time zone changes,
 * it loads each placed widget's state, stores it in the widget's Glance state and redraws it.
 */
abstract class DateAwareGlanceReceiver : GlanceAppWidgetReceiver() {

    /**
     * SupervisorJob keeps one failed refresh from cancelling later ones, and Dispatchers.Default
     * keeps the loading off the main thread.
     */
    protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    abstract suspend fun loadStateForId(repository: WidgetStateRepository, widgetId: Int): WidgetGlanceState

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        refresh(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // These broadcasts carry no widget ids, so the ids are looked up for the concrete
            // subclass's component through javaClass.
            Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED ->
                refresh(context, AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, javaClass)))
            else -> super.onReceive(context, intent)
        }
    }

    private fun refresh(context: Context, appWidgetIds: IntArray) {
        // With no widgets placed, nothing is launched and goAsync is never called.
        if (appWidgetIds.isEmpty()) return
        val appContext = context.applicationContext
        launchWork(appContext) {
            val repository = WidgetStateRepository(appContext)
            val manager = GlanceAppWidgetManager(appContext)
            appWidgetIds.forEach { widgetId ->
                val glanceId = manager.getGlanceIdBy(widgetId)
                val state = loadStateForId(repository, widgetId)
                // State is stored before update so the redraw reads the new state. Widgets are
                // handled one after another, and an exception stops the rest.
                updateAppWidgetState(appContext, WidgetGlanceStateDefinition, glanceId) { state }
                glanceAppWidget.update(appContext, glanceId)
            }
        }
    }

    /** Runs [block] off the main thread, keeping the broadcast alive until it ends. */
    open fun launchWork(context: Context, block: suspend () -> Unit) {
        // goAsync keeps the broadcast alive after onReceive returns. finish in finally releases it
        // even when block throws.
        val pendingResult = goAsync()
        scope.launch {
            try {
                block()
            } finally {
                pendingResult?.finish()
            }
        }
    }
}
