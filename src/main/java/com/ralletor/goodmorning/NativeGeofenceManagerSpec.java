/*
 * Abstract React Native module named GeofenceManager, for geofence monitoring driven from
 * JavaScript. Listener bookkeeping, setReady, the stop calls and getRegisteredGeofenceIdentifiers
 * return nothing. Starting monitoring, listing monitored locations and the battery-optimization
 * calls reply through a Promise.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

public abstract class NativeGeofenceManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "GeofenceManager";

  public NativeGeofenceManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * count is a double because JavaScript numbers arrive as double.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void setReady(boolean ready);

  /**
   * data is a ReadableMap, and a JSONException may propagate while it is read.
   */
  @ReactMethod
  public abstract void startMonitoringLocation(ReadableMap data, Promise promise) throws JSONException;

  @ReactMethod
  public abstract void stopMonitoringLocation(String identifier);

  @ReactMethod
  public abstract void stopMonitoringAllLocations();

  @ReactMethod
  public abstract void getMonitoringLocations(Promise promise);

  /**
   * Takes neither arguments nor a Promise, so JavaScript receives no reply from this call.
   */
  @ReactMethod
  public abstract void getRegisteredGeofenceIdentifiers();

  @ReactMethod
  public abstract void checkIsIgnoringBatteryOptimizations(Promise promise);

  @ReactMethod
  public abstract void requestIgnoreBatteryOptimizations(Promise promise);
}
