/*
 * Handles a tap on the widget card. It loads this widget's saved WidgetData by app widget id and
 * stops early for the placeholder routine. Otherwise it chooses a deep link from the
 * availableWidget flag in the shared routine data and launches it through WidgetLaunchIntent.
 */
package com.ralletor.goodmorning.widget.glance.action

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.ralletor.goodmorning.widget.WidgetData
import com.ralletor.goodmorning.widget.WidgetRoutineSharedPreferencesManager
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 위젯 카드 클릭 액션.
 * 루틴 미설정 시에는 아무 동작도 하지 않는다.
 * 루틴 설정 후 가능 시 할일 페이지 딥링크, 불가능 시 구독 페이지 딥링크로 이동한다.
 */
class WidgetClickAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        val widgetData = WidgetData.fromPreferences(context, appWidgetId)

        val routineId = widgetData.routineId
        // "default_routine" marks a widget with no routine chosen yet, so the tap opens nothing.
        if (routineId == "default_routine") return

        val routineData = withContext(Dispatchers.IO) {
            WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        }

        // When the widget feature is available, the routine's to-do list opens; otherwise the
        // subscription page opens, and that link carries no routine id.
        val deepLinkUrl = if (routineData.availableWidget) {
            "routinery://page/todolist/$routineId/widget"
        } else {
            "routinery://page/subscribe/widget"
        }

        WidgetLaunchIntent.start(context, deepLinkUrl)
    }
}
