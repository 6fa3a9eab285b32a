package com.ralletor.goodmorning

import android.app.ActivityManager
import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.ralletor.goodmorning.utils.NativeAnalytics
import com.ralletor.goodmorning.utils.PangleInitializer
import com.ralletor.goodmorning.utils.StartupTiming
import com.telsanex.monetaireactnative.MonetaiReactNativePackage

class MainApplication : Application(), ReactApplication {
    override val reactHost: ReactHost by lazy {
        getDefaultReactHost(
            context = applicationContext,
            packageList = listOf(MainReactPackage(), MonetaiReactNativePackage()),
        )
    }

    override fun onCreate() {
        super.onCreate()
        // A process started for a receiver or service is not in the foreground.
        val state = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        StartupTiming.markAppStartAnchor(state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        // What React Native's Gradle plugin generates as loadReactNative(this).
        SoLoader.init(this, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
        NativeAnalytics.installAppCheckProvider()
        PangleInitializer.initPangle(this)
    }
}
