/*
 * Abstract React Native module named PendingPushLink, for reading and clearing a pending push
 * value.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativePendingPushLinkSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PendingPushLink";

  public NativePendingPushLinkSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Marked blocking synchronous, so JavaScript waits on the call and receives the returned String
   * directly instead of through a Promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getPendingPush();

  @ReactMethod
  public abstract void clearPendingPush();
}
