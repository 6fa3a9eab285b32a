/*
 * Declares the "WatchModule" contract for JavaScript. None of its methods returns a value or takes
 * a Promise, so any reply to JS has to travel some other way. addListener and removeListeners are
 * the pair a JS NativeEventEmitter calls on the module.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeWatchModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "WatchModule";

  public NativeWatchModuleSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getApplicationContext();

  @ReactMethod
  public abstract void startWearableActivity();

  @ReactMethod
  public abstract void sendCount();

  // Watch Sync: Send routine data to watch
  @ReactMethod
  public abstract void sendRoutineData(ReadableMap data);

  // Watch Sync: RN NativeEventEmitter required
  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * The count arrives as a double because JS numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void removeListeners(double count);
}
