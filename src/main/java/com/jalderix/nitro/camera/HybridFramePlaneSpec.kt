/*
 * Describes one pixel plane of a frame as read-only properties: whether it is valid, its raw pixel
 * bytes as an ArrayBuffer, and its width, height and row stride, all reported as Double.
 * createCxxPart builds the native link by wrapping this instance in a CxxPart.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject

/**
 * A single pixel plane of a [Frame].
 */
@DoNotStrip
@Keep
abstract class HybridFramePlaneSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridFramePlaneSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject FramePlane]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridFramePlaneSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  abstract val isValid: Boolean
  abstract val pixelBuffer: ArrayBuffer
  abstract val width: Double
  abstract val height: Double
  abstract val bytesPerRow: Double
}
