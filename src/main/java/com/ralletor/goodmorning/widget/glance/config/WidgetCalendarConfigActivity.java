/*
 * Calendar widget config screen: supplies WidgetType.CALENDAR as the fixed type for the
 * WidgetSingleConfigActivity base.
 */
package com.ralletor.goodmorning.widget.glance.config;

import com.ralletor.goodmorning.model.widget.WidgetType;

public final class WidgetCalendarConfigActivity extends WidgetSingleConfigActivity {
    private final WidgetType fixedWidgetType = WidgetType.CALENDAR;

    @Override
    public WidgetType getFixedWidgetType() {
        return this.fixedWidgetType;
    }
}
