/*
 * Forces a redraw of every listed widget provider by sending each one an ACTION_APPWIDGET_UPDATE
 * broadcast that carries the ids of its placed widgets.
 */
package com.ralletor.goodmorning.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.ralletor.goodmorning.Widget

class UpdateWidgets {
    fun updateWidgets(context: Context) {

        // A widget receiver missing from this list is not refreshed by this call.
        val widgetClasses = listOf(
            Widget::class.java,
            CalendarWidget::class.java,
            WeeklyWidget::class.java,
            StreakWidget::class.java,
            AttendanceStreakWidget::class.java,
            CheckListWidget::class.java,
            LumiWidget::class.java
        )

        val appWidgetManager = AppWidgetManager.getInstance(context)

        widgetClasses.forEach { widgetClass ->
            val intent = Intent(context, widgetClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

                // Ids are looked up per provider class, so each broadcast carries only that
                // provider's own widgets.
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, widgetClass)
                )

                // Providers with no placed instances get no broadcast at all.
                if (widgetIds.isNotEmpty()) {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                    context.sendBroadcast(this)
                }
            }
        }
    }


}
