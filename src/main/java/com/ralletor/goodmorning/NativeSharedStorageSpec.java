/*
 * Declares the contract that a concrete subclass fills in to expose shared storage to JavaScript
 * under the name "SharedStorage", which getName returns. Most setters take one string and send
 * nothing back to JS. Only set, getCheckListData, clearWidgetData and getWidgetListOptions answer
 * through a Promise, which the implementation has to settle. appDetailsSettings and
 * linkAndroidSettings take no arguments and return nothing.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeSharedStorageSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "SharedStorage";
  public NativeSharedStorageSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }


  @ReactMethod
  public abstract void setLogData(String data);

  @ReactMethod
  public abstract void set(String data, Promise promise);

  @ReactMethod
  public abstract void setCheckListData(String data);

  @ReactMethod
  public abstract void getCheckListData(Promise promise);

  @ReactMethod
  public abstract void setRoutineActiveData(String data);

  @ReactMethod
  public abstract void setLumiConfig(String data);

  @ReactMethod
  public abstract void setGDPRConsent(String data);

  @ReactMethod
  public abstract void appDetailsSettings();

  @ReactMethod
  public abstract void linkAndroidSettings();

  @ReactMethod
  public abstract void clearWidgetData(Promise promise);

  /**
   * The widget names arrive as one JSON string, so the implementation has to parse it.
   */
  @ReactMethod
  public abstract void setAvailableWidget(String widgetNamesJson);

  @ReactMethod
  public abstract void getWidgetListOptions(Promise promise);
}
