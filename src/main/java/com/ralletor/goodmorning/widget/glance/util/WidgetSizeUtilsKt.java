package com.ralletor.goodmorning.widget.glance.util;

import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.Composer;

import androidx.glance.CompositionLocalsKt;

import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.DpSize;

public final class WidgetSizeUtilsKt {
    /**
     * Computes 70 × cells − 30. For example, 1 cell gives 40 and 4 cells give 250.
     */
    public static final float widgetCellsToDp(int cells) {
        return Dp.g((float) (((cells * 70) - 100) + 70));
    }

    public static final float widgetColumnUnit_rAjV9yQ(int column, float padding, Composer $composer, int $changed, int $default) {
        // Start and end of the replaceable group must stay paired on every path. The key is fixed
        // for this function.
        $composer.startReplaceableGroup(826336376);
        // Bit 2 of $default means the caller omitted padding, which then defaults to 0 dp.
        if (($default & 2) != 0) {
            padding = Dp.g(0);
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(826336376, $changed, -1, "com.ralletor.goodmorning.widget.glance.util.widgetColumnUnit (WidgetSizeUtils.kt:25)");
        }
        // Takes the current LocalSize value, subtracts padding, and splits the rest evenly into
        // column units.
        float unit = Dp.g(Dp.g(DpSize.j(((DpSize) $composer.consume(CompositionLocalsKt.getLocalSize())).m()) - padding) / column);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        $composer.endReplaceableGroup();
        return unit;
    }

    public static final float widgetRowUnit_rAjV9yQ(int row, float padding, Composer $composer, int $changed, int $default) {
        $composer.startReplaceableGroup(-827357544);
        // Bit 2 of $default means the caller omitted padding, which then defaults to 0 dp.
        if (($default & 2) != 0) {
            padding = Dp.g(0);
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-827357544, $changed, -1, "com.ralletor.goodmorning.widget.glance.util.widgetRowUnit (WidgetSizeUtils.kt:32)");
        }
        // Takes the current LocalSize value, subtracts padding, and splits the rest evenly into
        // row units.
        float unit = Dp.g(Dp.g(DpSize.i(((DpSize) $composer.consume(CompositionLocalsKt.getLocalSize())).m()) - padding) / row);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        $composer.endReplaceableGroup();
        return unit;
    }

    public static final float wwp(float percent, Composer $composer, int $changed) {
        $composer.startReplaceableGroup(1967702825);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1967702825, $changed, -1, "com.ralletor.goodmorning.widget.glance.util.wwp (WidgetSizeUtils.kt:17)");
        }
        // percent is on a 0–100 scale. For example, 50 gives half of the current LocalSize value,
        // and 100 gives all of it.
        float multiply = Dp.g(DpSize.j(((DpSize) $composer.consume(CompositionLocalsKt.getLocalSize())).m()) * (percent / 100.0f));
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        $composer.endReplaceableGroup();
        return multiply;
    }

    public static final float whp(float percent, Composer $composer, int $changed) {
        $composer.startReplaceableGroup(-30082344);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-30082344, $changed, -1, "com.ralletor.goodmorning.widget.glance.util.whp (WidgetSizeUtils.kt:21)");
        }
        // Uses the same 0–100 percent scale as wwp, but reads the other LocalSize component.
        float multiply = Dp.g(DpSize.i(((DpSize) $composer.consume(CompositionLocalsKt.getLocalSize())).m()) * (percent / 100.0f));
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        $composer.endReplaceableGroup();
        return multiply;
    }
}
