/*
 * Abstract React Native module named LiveActivityManager. Start, update and end return nothing,
 * and only isActivityExists replies through a Promise.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeLiveActivityManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "LiveActivityManager";

  public NativeLiveActivityManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Attributes arrive as one string rather than a ReadableMap, so any parsing is left to the
   * implementation.
   */
  @ReactMethod
  public abstract void startActivity(String attributesMap);

  @ReactMethod
  public abstract void updateActivity(String contentStateMap);

  @ReactMethod
  public abstract void endActivity();

  @ReactMethod
  public abstract void isActivityExists(Promise promise);
}
