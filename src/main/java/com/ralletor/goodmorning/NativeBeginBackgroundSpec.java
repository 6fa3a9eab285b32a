/*
 * Abstract React Native module named BeginBackgroundTask. Its start call answers through a
 * Promise, and its end call takes a task id string.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeBeginBackgroundSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "BeginBackgroundTask";

  public NativeBeginBackgroundSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Returns nothing to JavaScript; of the two calls, only startBackgroundTask replies.
   */
  @ReactMethod
  public abstract void endBackgroundTask(String taskId);

  @ReactMethod
  public abstract void startBackgroundTask(Promise promise);
}
