/*
 * Weekly widget config screen: supplies WidgetType.WEEK as the fixed type for the
 * WidgetSingleConfigActivity base.
 */
package com.ralletor.goodmorning.widget.glance.config;

import com.ralletor.goodmorning.model.widget.WidgetType;

public final class WidgetWeeklyConfigActivity extends WidgetSingleConfigActivity {
    private final WidgetType fixedWidgetType = WidgetType.WEEK;

    @Override
    public WidgetType getFixedWidgetType() {
        return this.fixedWidgetType;
    }
}
