/*
 * Abstract React Native module named RNAlarmModule, implemented by subclasses for alarm
 * scheduling, permissions, the alarm service, language and sound prefetching. Calls that report a
 * result take a Promise, while the cancel, start, screen-name and service-reset calls return
 * nothing. The TEST_-prefixed methods are exposed to JavaScript through @ReactMethod like the
 * others.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeRNAlarmModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNAlarmModule";

  public NativeRNAlarmModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void cancelAlarm(String alarmId);

  @ReactMethod
  public abstract void cancelAllAlarm();

  /**
   * The routine arrives as a ReadableMap, the bridge's read-only map type, rather than as a string
   * to parse.
   */
  @ReactMethod
  public abstract void setAlarm(ReadableMap routine, Promise promise);

  @ReactMethod
  public abstract void hasPermission(Promise promise);

  @ReactMethod
  public abstract void activatePermission(Promise promise);

  @ReactMethod
  public abstract void startAlarmService();

  @ReactMethod
  public abstract void isRunningAlarmService(Promise promise);

  /**
   * Returns nothing; the screen name travels one way, from JavaScript to native code.
   */
  @ReactMethod
  public abstract void updateCurrentScreen(String screenName);

  @ReactMethod
  public abstract void getScheduledAlarms(Promise promise);

  @ReactMethod
  public abstract void TEST_removeBackupLog(Promise promise);

  @ReactMethod
  public abstract void TEST_getRoutineSnoozeAlarmLog(Promise promise);

  @ReactMethod
  public abstract void TEST_getRoutineRepeatingAlarmLog(Promise promise);

  @ReactMethod
  public abstract void TEST_getRoutineAlarmActivationLog(Promise promise);

  @ReactMethod
  public abstract void TEST_clearAlarmService();

  @ReactMethod
  public abstract void TEST_restartAlarmService();

  @ReactMethod
  public abstract void setLanguage(String language, Promise promise);

  /**
   * Takes both the sound id and its URL, and answers through the promise.
   */
  @ReactMethod
  public abstract void prefetchAlarmSound(String soundId, String url, Promise promise);
}
