/*
 * Abstract React Native module named NativeEventBuffer, with peekEvents and removeEvents both
 * answering through a Promise.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeEventBufferSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeEventBuffer";

  public NativeEventBufferSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void peekEvents(Promise promise);

  /**
   * count is a double because JavaScript numbers cross the bridge as double; any conversion to a
   * whole number is left to the implementation.
   */
  @ReactMethod
  public abstract void removeEvents(double count, Promise promise);
}
