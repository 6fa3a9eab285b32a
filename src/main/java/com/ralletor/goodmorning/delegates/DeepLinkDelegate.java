package com.ralletor.goodmorning.delegates;

import android.content.Intent;

import co.ab180.airbridge.reactnative.AirbridgeReactNative;

/**
 * Forwards activity intents to Airbridge for deep link tracking.
 */
public final class DeepLinkDelegate {
    public static final DeepLinkDelegate INSTANCE = new DeepLinkDelegate();

    private DeepLinkDelegate() {
    }

    /**
     * Hands off the currently resumed intent to Airbridge.
     *
     * @param intent activity intent; ignored when {@code null}
     */
    public final void onResume(Intent intent) {
        // A null intent is skipped rather than forwarded, so callers need not check for null
        // first.
        if (intent != null) {
            AirbridgeReactNative.Companion.trackDeeplink(intent);
        }
    }
}
