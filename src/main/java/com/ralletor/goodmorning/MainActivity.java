/*
 * Hosts the React Native app and ties three per-activity delegates (dimensions, wearable, timer
 * broadcast) to the activity lifecycle. onCreate builds the delegates and hands each timer
 * broadcast on to the wearable delegate. Push links are captured on create and on each new intent,
 * and deep links are handled on resume. The wearable delegate listens to the watch's data and
 * message clients only between onResume and onPause. The public methods let other native code
 * reach the React host or forward to the wearable delegate. The delegate fields are set only in
 * onCreate, so the forwarding methods must not run before it.
 */
package com.ralletor.goodmorning;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.deviceinfo.DeviceInfoModule;
import com.ralletor.goodmorning.delegates.DeepLinkDelegate;
import com.ralletor.goodmorning.delegates.DimensionDelegate;
import com.ralletor.goodmorning.delegates.TimerBroadcastDelegate;
import com.ralletor.goodmorning.delegates.WearableDelegate;
import com.ralletor.goodmorning.utils.PendingPushLink;
import com.ralletor.goodmorning.utils.StartupTiming;
import com.ralletor.goodmorning.watch.WatchData;
import com.google.android.gms.wearable.Wearable;

import kotlin.Unit;

/** The React Native screen. The MainActivity* classes are its launcher icon variants. */
public class MainActivity extends ReactActivity {
    private DimensionDelegate dimensionDelegate;
    private WearableDelegate wearableDelegate;
    private TimerBroadcastDelegate timerBroadcastDelegate;

    @Override
    protected String getMainComponentName() {
        // React mounts the JS root component registered under this exact name, so both sides must
        // use the same string.
        return "goodmorning";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // React Native restores its own state: the saved one is not handed on.
        super.onCreate(null);
        // The saved state still matters here although super received null: capture is told whether
        // PendingPushLink judges this launch a restore.
        PendingPushLink.INSTANCE.capture(this, getIntent(), PendingPushLink.INSTANCE.isRestoredLaunch(getIntent(), savedInstanceState));
        dimensionDelegate = new DimensionDelegate(this);
        wearableDelegate = new WearableDelegate(this);
        // The lambda reads wearableDelegate each time a broadcast arrives, not when the lambda is
        // built. It returns Unit.INSTANCE because the Kotlin callback type returns Unit.
        timerBroadcastDelegate = new TimerBroadcastDelegate(this, (timerJson, timestamp, request, watchLog) -> {
            wearableDelegate.sendEventFromBroadcast(timerJson, timestamp, request, watchLog);
            return Unit.INSTANCE;
        });
        // Runs after all three delegates exist, since the timer delegate's callback already points
        // at the wearable delegate.
        wearableDelegate.initializeWearDebug();
        StartupTiming.INSTANCE.observeFirstFrame(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent() for deep links, so without this a relaunch by a new intent
        // would handle the old launching intent again.
        setIntent(intent);
        // No saved state exists for a new intent, so null is passed where onCreate passes its
        // bundle.
        PendingPushLink.INSTANCE.capture(this, intent, PendingPushLink.INSTANCE.isRestoredLaunch(intent, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeepLinkDelegate.INSTANCE.onResume(getIntent());
        dimensionDelegate.onResume();
        timerBroadcastDelegate.onResume();
        wearableDelegate.onResume();
        // Runs after the delegate's onResume, on every return to the front.
        wearableDelegate.processEventsAsync();
        // The delegate hears the watch's data and messages while the app is in front.
        Wearable.getDataClient(this).addListener(wearableDelegate);
        Wearable.getMessageClient(this).addListener(wearableDelegate);
    }

    @Override
    protected void onPause() {
        // Listeners are removed before the delegates pause, the reverse of the order in onResume,
        // so no watch callback reaches a paused delegate.
        Wearable.getDataClient(this).removeListener(wearableDelegate);
        Wearable.getMessageClient(this).removeListener(wearableDelegate);
        wearableDelegate.onPause();
        timerBroadcastDelegate.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        dimensionDelegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        dimensionDelegate.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onDestroy() {
        dimensionDelegate.onDestroy();
        wearableDelegate.onDestroy();
        timerBroadcastDelegate.onDestroy();
        super.onDestroy();
    }

    /** The React context of the running JS app, or null while React is not started. */
    @Nullable
    public ReactContext getCurrentReactContext() {
        ReactHost host = getReactHost();
        // getReactHost() may return null, so the context is null until a host exists and has
        // created one.
        return host == null ? null : host.getCurrentReactContext();
    }

    /** Starts React if it is not running. */
    public void createReactContextInBackground() {
        ReactHost host = getReactHost();
        // Does nothing when there is no host.
        if (host != null) host.start();
    }

    /**
     * This method and the three after it only forward to the wearable delegate, so they work only
     * after onCreate.
     */
    public void sendRoutineData(WatchData watchData) {
        wearableDelegate.sendRoutineData(watchData);
    }

    public void sendCount() {
        wearableDelegate.sendCount();
    }

    public void requestTimerData() {
        wearableDelegate.requestTimerData();
    }

    public void startWearableActivity() {
        wearableDelegate.startWearableActivity();
    }

    /** Tells JS the window's new dimensions, through React Native's device-info module. */
    public void emitUpdateDimensionsEvent() {
        ReactContext context = getCurrentReactContext();
        // Each step can be null: no context yet, or the module not loaded; then no event is sent.
        DeviceInfoModule deviceInfo = context == null ? null : context.getNativeModule(DeviceInfoModule.class);
        if (deviceInfo != null) deviceInfo.emitUpdateDimensionsEvent();
    }
}
