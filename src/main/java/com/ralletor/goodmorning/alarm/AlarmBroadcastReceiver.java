/*
 * Receives broadcasts and maps each of two action strings to a React Native event name. It then
 * emits a map holding only routineId through the DeviceEventEmitter of the currently running React
 * context. No state is kept between broadcasts. Each delivery is resolved, emitted or dropped
 * within one onReceive call, and any failure ends in a log line instead of an exception.
 */
package com.ralletor.goodmorning.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * BroadcastReceiver for alarm-related broadcasts.
 *
 * Handles:
 * - com.ralletor.goodmorning.ALARM_DISMISSED: Notify RN that alarm was dismissed
 * - com.ralletor.goodmorning.ALARM_NEEDS_RESCHEDULE: Notify RN that alarm needs rescheduling
 */
public final class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent makes the broadcast a silent no-op.
        if (context == null || intent == null) return;

        String action = intent.getAction();
        // Returning early here matters because a switch on a null String would throw
        // NullPointerException.
        if (action == null) return;

        switch (action) {
            case "com.ralletor.goodmorning.ALARM_DISMISSED": {
                String routineId = intent.getStringExtra("routineId");
                // Without a routineId extra no event is sent, since the payload carries only that
                // field.
                if (routineId != null) {
                    sendEventToReactNative(context, "AlarmDismissed", routineId);
                }
                break;
            }

            case "com.ralletor.goodmorning.ALARM_NEEDS_RESCHEDULE": {
                String routineId = intent.getStringExtra("routineId");
                if (routineId != null) {
                    sendEventToReactNative(context, "AlarmNeedsReschedule", routineId);
                }
                break;
            }

            // Every other action is ignored without logging.
            default:
                break;
        }
    }

    /**
     * Looks up the live React context on each call through the application's ReactHost. If the
     * application is not a ReactApplication, the host is null, or no context is running yet, it
     * only logs a warning and the event is lost, not queued. For example, an AlarmDismissed
     * broadcast with routineId "r1" emits "AlarmDismissed" with {"routineId":"r1"}.
     */
    private final void sendEventToReactNative(Context context, String eventName, String routineId) {
        try {
            ReactContext reactApplicationContext = null;
            Context applicationContext = context.getApplicationContext();
            if (applicationContext instanceof ReactApplication) {
                ReactHost reactHost = ((ReactApplication) applicationContext).getReactHost();
                if (reactHost != null) {
                    reactApplicationContext = reactHost.getCurrentReactContext();
                }
            }

            if (reactApplicationContext != null) {
                WritableMap params = Arguments.createMap();
                params.putString("routineId", routineId);
                reactApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
            } else {
                Log.w("AlarmBroadcastReceiver", "React context not available for " + eventName);
            }
        } catch (Exception e) {
            // Any exception from the lookup or the emit is logged with its message and swallowed,
            // so onReceive never throws.
            Log.e("AlarmBroadcastReceiver", "Failed to send " + eventName + " to RN: " + e.getMessage());
        }
    }
}
