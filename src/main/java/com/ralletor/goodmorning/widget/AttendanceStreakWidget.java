/*
 * Glance receiver for the attendance streak widget: gives the DateAwareGlanceReceiver base one
 * AttendanceStreakGlanceWidget and loads each widget's state through the repository's
 * loadStateForWidget.
 */
package com.ralletor.goodmorning.widget;

import kotlin.coroutines.Continuation;

import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository;
import com.ralletor.goodmorning.widget.glance.widget.AttendanceStreakGlanceWidget;

public final class AttendanceStreakWidget extends DateAwareGlanceReceiver {
    private final AttendanceStreakGlanceWidget glanceAppWidget = new AttendanceStreakGlanceWidget();

    @Override
    public AttendanceStreakGlanceWidget getGlanceAppWidget() {
        return this.glanceAppWidget;
    }

    /**
     * Returns the repository result directly and never uses the continuation.
     */
    @Override
    public Object loadStateForId(WidgetStateRepository widgetStateRepository, int widgetId, Continuation continuation) {
        return widgetStateRepository.loadStateForWidget(widgetId);
    }
}
