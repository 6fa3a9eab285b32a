/*
 * Exposes one native module to React Native and no view managers. Each call to createNativeModules
 * builds a new module instance from the context the host passes in.
 */
package com.telsanex.monetaireactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [MonetaiReactNativeModule] with the React host. */
class MonetaiReactNativePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MonetaiReactNativeModule(reactContext))

    /**
     * An empty list means this package adds no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
