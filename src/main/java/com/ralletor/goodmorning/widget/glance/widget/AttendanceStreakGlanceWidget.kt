package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import com.ralletor.goodmorning.widget.glance.action.AttendanceStreakClickAction
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState
import com.ralletor.goodmorning.widget.glance.theme.WidgetGlanceTheme

class AttendanceStreakGlanceWidget : BaseGlanceWidget() {
   override val sizeMode: SizeMode = SizeMode.Exact

   /**
    * Draws from the stored WidgetGlanceState; currentState is read again on each recomposition,
    * so a state update redraws the background and the body together. The whole box is the tap
    * target for AttendanceStreakClickAction, and the body is centered.
    */
   override suspend fun provideGlance(context: Context, id: GlanceId) {
      provideContent {
         val state = currentState<WidgetGlanceState>()
         Box(
            modifier = GlanceModifier
               .fillMaxSize()
               .background(
                  ImageProvider(
                     WidgetGlanceTheme.backgroundDrawable(state.color, state.opacity)
                  )
               )
               .cornerRadius(16.dp)
               .clickable(actionRunCallback<AttendanceStreakClickAction>()),
            contentAlignment = Alignment.Center
         ) {
            AttendanceStreakBody(state = state)
         }
      }
   }
}
