package com.ralletor.goodmorning.widget;

/**
 * Shared string keys, ids and actions for widget intents and defaults; the private constructor
 * leaves INSTANCE as the only object.
 */
public final class WidgetConstants {
    public static final String EXTRA_CUSTOM_WIDGET_TYPE = "EXTRA_CUSTOM_WIDGET_TYPE";
    public static final WidgetConstants INSTANCE = new WidgetConstants();
    public static final String WIDGET_DEFAULT = "WIDGET_DEFAULT";
    /**
     * Fallback ids for when no checklist or routine is chosen.
     */
    public static final String WIDGET_DEFAULT_CHECKLIST_ID = "default_checklist";
    public static final String WIDGET_DEFAULT_ROUTINE_ID = "default_routine";
    /**
     * Intent action string sent when a widget item is clicked.
     */
    public static final String WIDGET_ITEM_CLICK = "com.ralletor.goodmorning.NewWidget.WIDGET_ITEM_CLICK";
    public static final String WIDGET_TRANSPARENCY = "WIDGET_TRANSPARENCY";

    private WidgetConstants() {
    }
}
