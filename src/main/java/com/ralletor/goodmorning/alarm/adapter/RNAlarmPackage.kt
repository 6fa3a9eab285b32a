/*
 * Registers RNAlarmModule with React Native; each call makes a new module for the given context,
 * and no native views are supplied.
 */
package com.ralletor.goodmorning.alarm.adapter

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class RNAlarmPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = mutableListOf(RNAlarmModule(reactContext))
    /**
     * An empty list means this package adds no UI components.
     */
    override fun createViewManagers(
        reactContext: ReactApplicationContext
    ): List<ViewManager<out View, out ReactShadowNode<*>>> =
        Collections.emptyList()
}
