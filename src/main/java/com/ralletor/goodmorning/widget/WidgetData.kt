/*
 * Per-widget color, opacity, routine and type settings, kept in the WidgetPrefs shared preferences
 * under keys suffixed with the widget id.
 */
package com.ralletor.goodmorning.widget

import android.content.Context
import android.graphics.Color
import com.ralletor.goodmorning.model.widget.WidgetType

data class WidgetData(
    val color: Int,
    val opacity: Int,
    val routineId: String,
    val widgetType: String
) {
    companion object {

        /**
         * Missing keys fall back to white, opacity 255, "default_routine" and "WIDGET_DEFAULT";
         * the elvis fallbacks also cover a stored null string.
         */
        fun fromPreferences(context: Context, widgetId: Int): WidgetData {
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            return WidgetData(
                color = prefs.getInt("widget_color_$widgetId", Color.WHITE),
                opacity = prefs.getInt("widget_opacity_$widgetId", 255),
                routineId = prefs.getString("widget_routine_id_$widgetId", "default_routine") ?: "default_routine",
                widgetType = prefs.getString("widget_type_$widgetId", "WIDGET_DEFAULT") ?: "WIDGET_DEFAULT"
            )
        }

        fun setWidgetType(context: Context, widgetId: Int, widgetType: WidgetType) {
            val prefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE)
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a following fromPreferences call sees the new type.
            prefs.edit().putString("widget_type_$widgetId", widgetType.type).apply()
        }

    }
}
