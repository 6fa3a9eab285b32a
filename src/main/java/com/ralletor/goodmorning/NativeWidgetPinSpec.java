/*
 * Declares the "WidgetPin" contract for JavaScript. isPinSupported and getInstalledWidgets block
 * and return straight to JS. requestPin takes a widget type and answers later through a Promise.
 */
package com.ralletor.goodmorning;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeWidgetPinSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "WidgetPin";

  public NativeWidgetPinSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }


  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isPinSupported();

  @ReactMethod
  public abstract void requestPin(String widgetType, Promise promise);

  /**
   * The result is a single String, so any list of widgets has to be encoded into it by the
   * implementation.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getInstalledWidgets();
}
