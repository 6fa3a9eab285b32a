/*
 * Abstract React Native module named ReminderBridge. Each method replies to JavaScript through a
 * Promise, covering access, authorization status, reminder lists, and reading, completing,
 * updating and deleting reminders.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeReminderBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReminderBridge";

  public NativeReminderBridgeSpec(ReactApplicationContext reactContext) {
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
  public abstract void getLists(Promise promise);

  /**
   * options is passed as a string alongside the list id; any structure inside it is left to the
   * implementation.
   */
  @ReactMethod
  public abstract void getReminders(String reminderListId, String options, Promise promise);

  /**
   * completed arrives as a JavaScript boolean, so the same call can both mark and unmark a
   * reminder.
   */
  @ReactMethod
  public abstract void setCompleted(String reminderId, boolean completed, Promise promise);

  @ReactMethod
  public abstract void updateReminder(String jsonString, Promise promise);

  @ReactMethod
  public abstract void deleteReminder(String reminderId, Promise promise);
}
