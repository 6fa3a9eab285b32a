/*
 * Abstract React Native module named ScreenTimeManager. initScreenTime, checkPermission and
 * isTurnOn reply through a Promise, while startScreenTime and endScreenTime return nothing to
 * JavaScript.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeScreenTimeManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ScreenTimeManager";

  public NativeScreenTimeManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void initScreenTime(Promise promise);

  @ReactMethod
  public abstract void checkPermission(Promise promise);

  @ReactMethod
  public abstract void isTurnOn(Promise promise);

  /**
   * Has no Promise, so JavaScript cannot learn from this call whether starting succeeded.
   */
  @ReactMethod
  public abstract void startScreenTime();

  @ReactMethod
  public abstract void endScreenTime();
}
