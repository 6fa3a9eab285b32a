/*
 * Builds this package's native modules on demand by name and declares metadata for the same ten
 * names, so React Native can look a module up in the provider and then get its instance from
 * getModule. A name in one list but not the other would leave that module unreachable.
 */
package com.ralletor.goodmorning.module

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * 앱 네이티브 모듈 패키지.
 * 1) ReactModuleInfoProvider 로 모듈 메타데이터를 명시적으로 제공한다.
 * 2) getModule() 에서 이름별로 모듈 인스턴스를 만든다.
 */
class AppPackage : TurboReactPackage() {

  /**
   * Returns a new instance for each known name and null for any other name; the names must match
   * those declared in the provider below.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      "CalendarBridge" -> CalendarBridge(reactContext)
      "SharedStorage" -> SharedStorage(reactContext)
      "CalendarSync" -> CalendarSync(reactContext)
      "PendingPushLink" -> PendingPushLinkModule(reactContext)
      "NativeEventBuffer" -> NativeEventBufferModule(reactContext)
      "WatchModule" -> WatchModule(reactContext)
      "StartupTiming" -> StartupTimingModule(reactContext)
      "RNAlarmModule" -> RNAlarmModule(reactContext)
      "WidgetPin" -> WidgetPinModule(reactContext)
      "GeofenceManager" -> GeofenceManager(reactContext)
      else -> null
    }

  // 모든 모듈을 TurboModule 메타데이터로 직접 선언한다.
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    val map = HashMap<String, ReactModuleInfo>()
    fun add(name: String) {
      // Uses the same string as both module name and class name; every flag is false except the
      // last, which is true.
      map[name] = ReactModuleInfo(name, name, false, false, false, false, true)
    }
    listOf(
      "RNAlarmModule",
      "SharedStorage",
      "GeofenceManager",
      "WatchModule",
      "CalendarSync",
      "StartupTiming",
      "CalendarBridge",
      "PendingPushLink",
      "NativeEventBuffer",
      "WidgetPin",
    ).forEach(::add)
    // The map is rebuilt each time the provider is invoked.
    map
  }
}
