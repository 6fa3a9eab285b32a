package com.ralletor.goodmorning;

import kotlin.coroutines.Continuation;

import com.ralletor.goodmorning.widget.DateAwareGlanceReceiver;
import com.ralletor.goodmorning.widget.glance.state.WidgetStateRepository;
import com.ralletor.goodmorning.widget.glance.widget.GridGlanceWidget;

/**
 * Entry point for the home-screen widget, rendered by a {@link GridGlanceWidget}.
 */
public final class Widget extends DateAwareGlanceReceiver {
    /** Fill-in extra of the older RemoteViews grid (GridWidgetService): the tapped cell's position. */
    public static final String COLLECTION_VIEW_EXTRA = "com.ralletor.goodmorning.COLLECTION_VIEW_EXTRA";

    // Overrides the receiver's glanceAppWidget with the grid widget.
    private final GridGlanceWidget glanceAppWidget = new GridGlanceWidget();

    /**
     * The continuation argument is unused; whatever loadStateForWidget returns for this id is
     * handed back directly.
     */
    @Override
    public Object loadStateForId(WidgetStateRepository stateRepository, int widgetId, Continuation continuation) {
        return stateRepository.loadStateForWidget(widgetId);
    }

    @Override
    public GridGlanceWidget getGlanceAppWidget() {
        return glanceAppWidget;
    }
}
