/*
 * Abstract React Native module named CalendarSync. Every method answers JavaScript through a
 * Promise, covering access, authorization status, writable calendars, and event upsert and
 * deletion.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

public abstract class NativeCalendarSyncSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "CalendarSync";

  public NativeCalendarSyncSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void requestAccess(Promise promise);

  @ReactMethod
  public abstract void getAuthorizationStatus(Promise promise);

  @ReactMethod
  public abstract void getWritableCalendars(Promise promise);

  /**
   * Only this method declares JSONException, so an implementation may let a parse error escape
   * instead of rejecting the promise.
   */
  @ReactMethod
  public abstract void upsertEvents(String jsonString, Promise promise) throws JSONException;

  @ReactMethod
  public abstract void deleteEvents(String identifiersJson, Promise promise);

  @ReactMethod
  public abstract void deleteOrphanEvents(String payload, Promise promise);
}
