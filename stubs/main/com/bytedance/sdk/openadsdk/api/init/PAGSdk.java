// Stand-in for the Pangle ads SDK, which no Maven registry serves: an ad service is not rebuilt.
// init() answers at once that no ad service is available here.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

public final class PAGSdk {
    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        callback.fail(-1, "no ad service (stand-in SDK)");
    }
}
