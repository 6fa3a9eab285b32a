/*
 * Declares the "StartupTiming" contract for JavaScript. All four methods are blocking synchronous,
 * so the JS caller waits and receives each value directly rather than through a callback or
 * Promise. Three methods return doubles labelled as realtime milliseconds, and one returns a
 * boolean.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeStartupTimingSpec extends ReactContextBaseJavaModule
    implements TurboModule {

  public static final String NAME = "StartupTiming";

  public NativeStartupTimingSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The JS thread is held until this returns, so implementations should answer without slow work.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getAppStartAnchorRealtimeMs();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getProcessStartRealtimeMs();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getFirstFrameRealtimeMs();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean getIsBackgroundStart();
}
