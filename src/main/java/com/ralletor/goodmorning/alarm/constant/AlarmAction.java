/*
 * Defines five string constants naming alarm actions, each value equal to its field name, so a
 * received action string can be matched against these fields.
 */
package com.ralletor.goodmorning.alarm.constant;

public final class AlarmAction {
    public static final AlarmAction INSTANCE = new AlarmAction();

    public static final String RESTART_SERVICE = "RESTART_SERVICE";

    public static final String RESTART_ALARM_ACTIVITY = "RESTART_ALARM_ACTIVITY";

    public static final String START_SERVICE = "START_SERVICE";

    public static final String START_ROUTINE = "START_ROUTINE";

    public static final String SHOW_ALARM_ACTIVITY = "SHOW_ALARM_ACTIVITY";

    private AlarmAction() {
    }
}
