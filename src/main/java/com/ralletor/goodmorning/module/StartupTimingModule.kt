package com.ralletor.goodmorning.module

import com.ralletor.goodmorning.NativeStartupTimingSpec
import com.ralletor.goodmorning.utils.StartupTiming
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Passes StartupTiming readings to JavaScript unchanged; times are returned as Double, the
 * bridge's number type.
 */
class StartupTimingModule(context: ReactApplicationContext) : NativeStartupTimingSpec(context) {
    override fun getName(): String = "StartupTiming"

    override fun getProcessStartRealtimeMs(): Double = StartupTiming.getProcessStartRealtimeMs()

    override fun getAppStartAnchorRealtimeMs(): Double = StartupTiming.getAppStartAnchorRealtimeMs()

    override fun getFirstFrameRealtimeMs(): Double = StartupTiming.getFirstFrameRealtimeMs()

    override fun getIsBackgroundStart(): Boolean = StartupTiming.isBackgroundStart()
}
