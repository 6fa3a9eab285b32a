/*
 * Exposes a native module to JavaScript as "WatchModule", whose bridge methods forward to the
 * current MainActivity for the watch communication. sendRoutineData first builds a WatchData from
 * the JavaScript map, while the other forwarding methods pass no data.
 */
package com.ralletor.goodmorning;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WatchModule extends ReactContextBaseJavaModule {
    private static final String TAG = "WatchModule";
    ReactApplicationContext context;
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    public WatchModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "WatchModule";
    }

    @ReactMethod
    public void sendRoutineData(ReadableMap map) {
        Log.d(TAG, map.toString());

        WatchData data = new WatchData(map);

        // With no current activity the call returns silently, the data is dropped, and nothing is
        // reported back to JavaScript.
        if (context.getCurrentActivity() != null) {
            ((MainActivity) context.getCurrentActivity()).sendRoutineData(data);
        }
    }

    @ReactMethod
    public void sendCount() {
        if (context.getCurrentActivity() != null) {
            ((MainActivity) context.getCurrentActivity()).sendCount();
        }
    }

    /**
     * This asks the activity for timer data through requestTimerData and returns nothing to
     * JavaScript.
     */
    @ReactMethod
    public void getApplicationContext() {
        if (context.getCurrentActivity() != null) {
            ((MainActivity) context.getCurrentActivity()).requestTimerData();
        }
    }

    /**
     * addListener and removeListeners are no-ops that accept the listener bookkeeping calls from
     * JavaScript event emitters and keep no state.
     */
    @ReactMethod
    public void addListener(String eventName) {

    }

    @ReactMethod
    public void removeListeners(Integer count) {

    }
}
