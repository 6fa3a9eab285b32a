/*
 * Glance receiver for the streak widget: gives the DateAwareGlanceReceiver base one
 * StreakGlanceWidget and loads state with loadStateForWidget, the same loader the attendance
 * streak widget uses.
 */
package com.ralletor.goodmorning.widget;

import kotlin.coroutines.Continuation;

import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository;
import com.ralletor.goodmorning.widget.glance.widget.StreakGlanceWidget;

public final class StreakWidget extends DateAwareGlanceReceiver {
    private final StreakGlanceWidget glanceAppWidget = new StreakGlanceWidget();

    @Override
    public StreakGlanceWidget getGlanceAppWidget() {
        return this.glanceAppWidget;
    }

    /**
     * The continuation is unused; the repository result is returned directly.
     */
    @Override
    public Object loadStateForId(WidgetStateRepository widgetStateRepository, int widgetId, Continuation continuation) {
        return widgetStateRepository.loadStateForWidget(widgetId);
    }
}
