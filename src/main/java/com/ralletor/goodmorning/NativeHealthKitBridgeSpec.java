/*
 * Abstract React Native module named HealthKitBridge, where every method replies through a
 * Promise. Its availability, authorization, save, delete and change-fetch calls cover
 * state-of-mind records. Save and fetch take a string parameter named jsonString, and delete takes
 * a uuid string.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeHealthKitBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "HealthKitBridge";

  public NativeHealthKitBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void isStateOfMindAvailable(Promise promise);

  @ReactMethod
  public abstract void getAuthorizationStatus(Promise promise);

  @ReactMethod
  public abstract void requestAuthorization(Promise promise);

  @ReactMethod
  public abstract void saveStateOfMind(String jsonString, Promise promise);

  @ReactMethod
  public abstract void deleteStateOfMind(String uuid, Promise promise);

  @ReactMethod
  public abstract void fetchStateOfMindChanges(String jsonString, Promise promise);
}
