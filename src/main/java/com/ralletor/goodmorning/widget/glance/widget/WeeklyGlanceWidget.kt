package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class WeeklyGlanceWidget : BaseGlanceWidget() {
    /**
     * Glance composes one layout, sized to the widget's minimum, rather than one per available
     * size.
     */
    override val sizeMode: SizeMode = SizeMode.Single
    override suspend fun provideGlance(context: Context, id: androidx.glance.GlanceId) {
        provideContent {
            WeeklyGlanceLayout()
        }
    }
}
