/*
 * Abstract React Native module named CalendarBridge, implemented by subclasses for calendar access
 * from JavaScript. Reads and writes reply through a Promise, while requestRefresh, addListener and
 * removeListeners return nothing. Event data crosses the bridge as strings, and updateEvent takes
 * a string parameter named jsonString.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeCalendarBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "CalendarBridge";

  public NativeCalendarBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void requestRefresh(String eventId);

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count arrives as a double because JavaScript numbers cross the bridge as double.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void getCalendars(Promise promise);

  @ReactMethod
  public abstract void getEvents(String startIso, String endIso, String calendarIds, Promise promise);

  @ReactMethod
  public abstract void updateEvent(String jsonString, Promise promise);

  @ReactMethod
  public abstract void deleteEvent(String eventId, Promise promise);
}
