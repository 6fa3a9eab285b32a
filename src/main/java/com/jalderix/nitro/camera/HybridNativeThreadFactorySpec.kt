/*
 * Declares a factory with one operation, createNativeThread, which turns a name into a
 * HybridNativeThreadSpec. The base class adds only the native link made by createCxxPart and a
 * fixed toString label. HybridNativeThreadFactory implements it and returns a new thread wrapper
 * on every call.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@DoNotStrip
@Keep
abstract class HybridNativeThreadFactorySpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridNativeThreadFactorySpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject NativeThreadFactory]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridNativeThreadFactorySpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  /**
   * Creates a new Native Thread with the given name.
   */
  abstract fun createNativeThread(name: String): HybridNativeThreadSpec
}
