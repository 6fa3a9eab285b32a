/*
 * Routes app-widget broadcasts for one widget kind. An update names the widgets to refresh and
 * passes each one to the caller's updateAppWidget callback. An item click opens a deep link chosen
 * from that widget's stored routine and the shared routine data. Both paths read per-widget data
 * through WidgetData, keyed by appWidgetId; any other action does nothing.
 */
package com.ralletor.goodmorning.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.ralletor.goodmorning.model.widget.WidgetType

class SingleRoutineAppWidgetProvider {
    fun appWidgetProviderEventListener(
        context: Context,
        intent: Intent,
        widgetType: WidgetType,
        updateAppWidget: (Context, Int, WidgetType) -> Unit,
    ) {
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // The id array is preferred, and the single-id extra is tried only when the array
                // is missing or empty; that fallback path leaves the stored widget type untouched.
                if (appWidgetIds == null || appWidgetIds.isEmpty()) {
                    val fallbackId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                    if (fallbackId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        updateAppWidget(context, fallbackId, widgetType)
                    } else {
                        Log.e("SingleRoutineAppWidget", "❌ No valid appWidgetIds or appWidgetId received")
                    }
                } else {
                    for (appWidgetId in appWidgetIds) {
                        val data = WidgetData.fromPreferences(context, appWidgetId)
                        val oldWidgetType = data.widgetType
                        // Only a widget still marked WIDGET_DEFAULT is stamped with widgetType, so
                        // a type already stored is kept; the callback receives widgetType either
                        // way.
                        if (oldWidgetType == "WIDGET_DEFAULT") {
                            WidgetData.setWidgetType(context, appWidgetId, widgetType)
                        }
                        updateAppWidget(context, appWidgetId, widgetType)
                    }
                }
            }

            WidgetConstants.WIDGET_ITEM_CLICK -> {
                // 🧠 이 intent에 포함된 appWidgetId를 바로 받아야
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Log.e("SingleRoutineAppWidget", "❌ appWidgetId가 유효하지 않음 (INVALID_APPWIDGET_ID)")
                    return
                }

                // 해당 위젯에 저장된 데이터 로딩
                val singleRoutineAppWidgetData = WidgetData.fromPreferences(context, appWidgetId)
                val routineRoutineSharedPreferencesData = WidgetRoutineSharedPreferencesManager.getRoutineData(context)

                val routineId = singleRoutineAppWidgetData.routineId
                val availableWidget = routineRoutineSharedPreferencesData.availableWidget

                // The default_routine id opens nothing. Any other id opens the routine's to-do
                // list link when availableWidget is true, and the subscription page when it is
                // false.
                if (routineId != "default_routine") {
                    val routineLink =
                        if (availableWidget) {
                            "routinery://page/todolist/$routineId/widget"
                        } else {
                            "routinery://page/subscribe/widget"
                        }

                    // NEW_TASK lets the activity start from a non-Activity context such as a
                    // receiver's, where Android otherwise throws.
                    val handleIntent = Intent(Intent.ACTION_VIEW, Uri.parse(routineLink)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    context.startActivity(handleIntent)
                }
            }
        }
    }
}
