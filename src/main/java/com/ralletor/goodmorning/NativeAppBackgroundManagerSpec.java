/*
 * Abstract React Native module registered as AppBackgroundManager; subclasses supply
 * moveToBackground, which JavaScript calls with no arguments and no reply.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeAppBackgroundManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "AppBackgroundManager";

  public NativeAppBackgroundManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void moveToBackground();
}
