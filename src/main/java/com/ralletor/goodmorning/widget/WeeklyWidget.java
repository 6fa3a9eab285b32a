/*
 * Glance receiver for the weekly widget: gives the DateAwareGlanceReceiver base one
 * WeeklyGlanceWidget and loads each widget's state with loadWeeklyState.
 */
package com.ralletor.goodmorning.widget;

import kotlin.coroutines.Continuation;

import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository;
import com.ralletor.goodmorning.widget.glance.widget.WeeklyGlanceWidget;

public final class WeeklyWidget extends DateAwareGlanceReceiver {
    private final WeeklyGlanceWidget glanceAppWidget = new WeeklyGlanceWidget();

    @Override
    public WeeklyGlanceWidget getGlanceAppWidget() {
        return this.glanceAppWidget;
    }

    /**
     * Returns the repository result directly and ignores the continuation.
     */
    @Override
    public Object loadStateForId(WidgetStateRepository widgetStateRepository, int widgetId, Continuation continuation) {
        return widgetStateRepository.loadWeeklyState(widgetId);
    }
}
