package com.ralletor.goodmorning.module

import com.ralletor.goodmorning.NativeStartupTimingSpec
import com.ralletor.goodmorning.utils.StartupTiming
import com.facebook.react.bridge.ReactApplicationContext

class StartupTimingModule(context: ReactApplicationContext) : NativeStartupTimingSpec(context) {
    override fun getName(): String = "StartupTiming"

    /**
     * Each getter reads StartupTiming at call time; nothing is cached in this module.
     */
    override fun getProcessStartRealtimeMs(): Double = StartupTiming.processStartRealtimeMs.toDouble()

    override fun getAppStartAnchorRealtimeMs(): Double = StartupTiming.appStartAnchorRealtimeMs.toDouble()

    override fun getFirstFrameRealtimeMs(): Double = StartupTiming.firstFrameRealtimeMs.toDouble()

    override fun getIsBackgroundStart(): Boolean = StartupTiming.isBackgroundStart
}
