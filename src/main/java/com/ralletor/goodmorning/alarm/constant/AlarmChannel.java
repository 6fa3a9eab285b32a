/*
 * Names the routine-alarm channel and holds two integer sticky-alarm ids, one labelled for Android
 * 8 and later.
 */
package com.ralletor.goodmorning.alarm.constant;

public final class AlarmChannel {
    public static final AlarmChannel INSTANCE = new AlarmChannel();

    public static final String ROUTINE_ALARM = "ROUTINE_ALARM";
    public static final int STICKY_ALARM = 2;
    public static final int STICKY_ALARM_ANDROID_8_LATER = 1;

    private AlarmChannel() {
    }
}
