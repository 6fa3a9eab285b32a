package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.a0
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState

class CalendarGlanceWidget : BaseGlanceWidget() {
   override val sizeMode: a0.a_2 = a0.a_2

   override suspend fun provideGlance(context: Context, id: GlanceId) {
      provideContent {
         // Reads the stored WidgetGlanceState on each composition and passes it to
         // CalendarContent.
         CalendarContent(currentState<WidgetGlanceState>())
      }
   }
}
