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
import com.ralletor.goodmorning.utils.PendingPushLink;
import com.ralletor.goodmorning.utils.StartupTiming;

/** The React Native screen. The MainActivity* classes are its launcher icon variants. */
public class MainActivity extends ReactActivity {
    private DimensionDelegate dimensionDelegate;

    @Override
    protected String getMainComponentName() {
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
        PendingPushLink.INSTANCE.capture(this, getIntent(), PendingPushLink.INSTANCE.isRestoredLaunch(getIntent(), savedInstanceState));
        dimensionDelegate = new DimensionDelegate(this);
        StartupTiming.INSTANCE.observeFirstFrame(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PendingPushLink.INSTANCE.capture(this, intent, PendingPushLink.INSTANCE.isRestoredLaunch(intent, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeepLinkDelegate.INSTANCE.onResume(getIntent());
        dimensionDelegate.onResume();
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
        super.onDestroy();
    }

    /** The React context of the running JS app, or null while React is not started. */
    @Nullable
    public ReactContext getCurrentReactContext() {
        ReactHost host = getReactHost();
        return host == null ? null : host.getCurrentReactContext();
    }

    /** Starts React if it is not running. */
    public void createReactContextInBackground() {
        ReactHost host = getReactHost();
        if (host != null) host.start();
    }

    /** Tells JS the window's new dimensions, through React Native's device-info module. */
    public void emitUpdateDimensionsEvent() {
        ReactContext context = getCurrentReactContext();
        DeviceInfoModule deviceInfo = context == null ? null : context.getNativeModule(DeviceInfoModule.class);
        if (deviceInfo != null) deviceInfo.emitUpdateDimensionsEvent();
    }
}
