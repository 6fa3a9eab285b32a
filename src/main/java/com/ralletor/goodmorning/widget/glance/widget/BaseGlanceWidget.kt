package com.ralletor.goodmorning.widget.glance.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.state.GlanceStateDefinition
import com.ralletor.goodmorning.widget.glance.state.WidgetGlanceStateDefinition

/** Base of the Glance widgets: each keeps its [com.ralletor.goodmorning.widget.glance.state.WidgetGlanceState] in its own DataStore. */
abstract class BaseGlanceWidget : GlanceAppWidget() {
    override val stateDefinition: GlanceStateDefinition<*> = WidgetGlanceStateDefinition
}
