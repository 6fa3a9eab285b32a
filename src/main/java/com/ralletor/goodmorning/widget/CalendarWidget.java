/*
 * Glance receiver for the calendar widget: gives the DateAwareGlanceReceiver base one
 * CalendarGlanceWidget and loads each widget's state with loadCalendarState.
 */
package com.ralletor.goodmorning.widget;

import kotlin.coroutines.Continuation;

import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository;
import com.ralletor.goodmorning.widget.glance.widget.CalendarGlanceWidget;

public final class CalendarWidget extends DateAwareGlanceReceiver {
    private final CalendarGlanceWidget glanceAppWidget = new CalendarGlanceWidget();

    @Override
    public CalendarGlanceWidget getGlanceAppWidget() {
        return this.glanceAppWidget;
    }

    /**
     * The continuation is unused; the repository's result is returned as is.
     */
    @Override
    public Object loadStateForId(WidgetStateRepository widgetStateRepository, int widgetId, Continuation continuation) {
        return widgetStateRepository.loadCalendarState(widgetId);
    }
}
