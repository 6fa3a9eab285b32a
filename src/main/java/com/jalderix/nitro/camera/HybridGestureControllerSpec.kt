/*
 * Declares a hybrid object that holds a replaceable reference to a HybridCameraControllerSpec
 * through its controller property. The getter and the setter both carry @DoNotStrip and @Keep, so
 * neither accessor is removed or renamed by shrinking. createCxxPart pairs each instance with a
 * CxxPart whose initHybrid is native.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@DoNotStrip
@Keep
abstract class HybridGestureControllerSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridGestureControllerSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject GestureController]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridGestureControllerSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  @set:DoNotStrip
  @set:Keep
  abstract var controller: HybridCameraControllerSpec
}
