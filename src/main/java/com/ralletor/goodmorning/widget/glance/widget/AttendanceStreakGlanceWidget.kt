package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.a0
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState

class AttendanceStreakGlanceWidget : BaseGlanceWidget() {
   override val sizeMode: a0.a_2 = a0.a_2

   /**
    * Draws from the stored WidgetGlanceState; currentState is read again on each recomposition.
    */
   override suspend fun provideGlance(context: Context, id: GlanceId) {
      provideContent {
         AttendanceStreakBody(currentState<WidgetGlanceState>())
      }
   }
}
