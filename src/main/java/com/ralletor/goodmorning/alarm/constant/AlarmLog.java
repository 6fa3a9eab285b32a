/*
 * Five string tags, each equal to its field name, label alarm log entries by topic: current
 * routine, repetition, activation, snooze and backup.
 */
package com.ralletor.goodmorning.alarm.constant;

/**
 * Tags used in alarm logs.
 */
public final class AlarmLog {
    public static final AlarmLog INSTANCE = new AlarmLog();

    public static final String CURRENT_ROUTINE = "CURRENT_ROUTINE";

    public static final String REPEATING = "REPEATING";

    public static final String ACTIVATION = "ACTIVATION";

    public static final String SNOOZE = "SNOOZE";

    public static final String BACKUP = "BACKUP";

    private AlarmLog() {
    }
}
