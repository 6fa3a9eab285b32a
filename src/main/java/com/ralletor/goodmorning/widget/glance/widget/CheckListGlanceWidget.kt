package com.ralletor.goodmorning.widget.glance.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class CheckListGlanceWidget : BaseGlanceWidget() {

    /**
     * Glance composes the content once per listed size; the host shows the best-fitting layout.
     */
    override val sizeMode = SizeMode.Responsive(setOf(NARROW_SIZE, WIDE_SIZE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { CheckListGlanceContent() }
    }

}
