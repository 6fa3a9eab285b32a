package com.ralletor.goodmorning.widget.glance.action

import android.content.Context
import androidx.glance.appwidget.y_2
import com.ralletor.goodmorning.widget.WidgetData
import com.ralletor.goodmorning.widget.WidgetRoutineSharedPreferencesManager
import h3.o_2
import i3.d_2
import j3.a_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 위젯 카드 클릭 액션.
 * 루틴 미설정 시에는 아무 동작도 하지 않는다.
 * 루틴 설정 후 가능 시 할일 페이지 딥링크, 불가능 시 구독 페이지 딥링크로 이동한다.
 */
class WidgetClickAction : a_2 {
    override suspend fun onAction(
        context: Context,
        glanceId: o_2,
        parameters: d_2,
    ) {
        val appWidgetId = y_2(context).i(glanceId)
        val widgetData = WidgetData.fromPreferences(context, appWidgetId)

        val routineId = widgetData.routineId
        // "default_routine" marks a widget with no routine chosen, so the tap is ignored.
        if (routineId == "default_routine") return

        val routineData = withContext(Dispatchers.IO) {
            WidgetRoutineSharedPreferencesManager.getRoutineData(context)
        }

        val deepLinkUrl = if (routineData.availableWidget) {
            "sampleapp://page/todolist/$routineId/widget"
        } else {
            "sampleapp://page/subscribe/widget"
        }

        WidgetLaunchIntent.start(context, deepLinkUrl)
    }
}
