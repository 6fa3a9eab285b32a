/*
 * Streak widget config screen: supplies WidgetType.STREAK_DAY as the fixed type for the
 * WidgetSingleConfigActivity base.
 */
package com.ralletor.goodmorning.widget.glance.config;

import com.ralletor.goodmorning.model.widget.WidgetType;

public final class WidgetStreakConfigActivity extends WidgetSingleConfigActivity {
    private final WidgetType fixedWidgetType = WidgetType.STREAK_DAY;

    @Override
    public WidgetType getFixedWidgetType() {
        return this.fixedWidgetType;
    }
}
