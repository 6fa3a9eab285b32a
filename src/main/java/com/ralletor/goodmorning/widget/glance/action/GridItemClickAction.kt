package com.ralletor.goodmorning.widget.glance.action

import android.content.Context
import h3.o_2
import i3.d_2
import j3.a_2

/**
 * 그리드 아이템 클릭 액션.
 * home/{routineId}/widget 딥링크로 이동한다.
 */
class GridItemClickAction : a_2 {
    override suspend fun onAction(
        context: Context,
        glanceId: o_2,
        parameters: d_2,
    ) {
        // Without a routineId the tap opens nothing. Otherwise it follows home/{routineId}/widget.
        val routineId = parameters[ROUTINE_ID_KEY] ?: return
        WidgetLaunchIntent.start(context, "sampleapp://home/$routineId/widget")
    }

    companion object {
        val ROUTINE_ID_KEY = d_2.a_2<String>("routineId")
    }
}
