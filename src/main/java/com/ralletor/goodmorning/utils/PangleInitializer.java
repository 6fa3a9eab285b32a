/*
 * Starts the PAGSdk ad SDK from a given Context with a configuration built inline and a callback
 * for success or failure.
 */
package com.ralletor.goodmorning.utils;

import android.content.Context;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PangleInitializer {
    /**
     * The builder sets the app id, turns on debug logging and turns off multi-process support
     * before build().
     */
    public static void initPangle(Context context) {
        PAGSdk.init(context, new PAGConfig.Builder()
                .appId("YOUR_PANGLE_APP_ID")
                .debugLog(true)
                .supportMultiProcess(false)
                .build(), new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
            }

            @Override
            public void fail(int code, String msg) {
            }
        });
    }
}
