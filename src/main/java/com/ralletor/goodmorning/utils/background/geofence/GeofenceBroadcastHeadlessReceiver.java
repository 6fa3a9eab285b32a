/*
 * Runs a React Native headless JS task named GeofenceHeadlessCheck, passing the intent's "message"
 * extra as its only parameter.
 */
package com.ralletor.goodmorning.utils.background.geofence;

import android.content.Intent;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/** Headless JS 태스크: JS head-check 요청 */
public final class GeofenceBroadcastHeadlessReceiver extends HeadlessJsTaskService {
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // JS head-check 요청
        WritableMap params = Arguments.createMap();
        // A null intent gives a null message instead of throwing.
        params.putString("message", intent != null ? intent.getStringExtra("message") : null);
        // Times out after 5000 ms; true lets the task run while the app is in the foreground.
        return new HeadlessJsTaskConfig("GeofenceHeadlessCheck", params, 5000, true);
    }
}
