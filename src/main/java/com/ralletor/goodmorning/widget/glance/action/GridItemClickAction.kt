package com.ralletor.goodmorning.widget.glance.action

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/**
 * 그리드 아이템 클릭 액션.
 * home/{routineId}/widget 딥링크로 이동한다.
 */
class GridItemClickAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // Without a routineId the tap opens nothing. Otherwise it follows home/{routineId}/widget.
        val routineId = parameters[ROUTINE_ID_KEY] ?: return
        WidgetLaunchIntent.start(context, "routinery://home/$routineId/widget")
    }

    companion object {
        val ROUTINE_ID_KEY = ActionParameters.Key<String>("routineId")
    }
}
