/*
 * Supplies the default alarm sound as a pair: a remote MP3 address and the string id that names
 * it.
 */
package com.ralletor.goodmorning.alarm.constant;

public final class AlarmConstants {
    public static final AlarmConstants INSTANCE = new AlarmConstants();

    public static final String DEFAULT_ALARM_SOUND_URL = "https://cdn.example/audio/alarmsound_joy.mp3";

    public static final String DEFAULT_ALARM_SOUND_ID = "alarm-sound-joy";

    private AlarmConstants() {
    }
}
