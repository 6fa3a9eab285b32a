/*
 * Declares the Kotlin side of a frame converter that is linked to native code. Subclasses
 * implement four conversions that turn a HybridFrameSpec or a HybridDepthSpec into a
 * HybridImageSpec, and each is offered both as a direct return and as a Promise. createCxxPart
 * connects an instance to its native part by wrapping `this` in a CxxPart.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.image.HybridImageSpec

/**
 * A HybridObject that converts native Frames into JS-compatible [HybridImageSpec]s.
 */
@DoNotStrip
@Keep
abstract class HybridFrameConverterSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridFrameConverterSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject FrameConverter]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridFrameConverterSpec): HybridObject.CxxPart(javaPart) {
    /**
     * Because it is declared external, its body comes from native code through JNI and not from
     * Kotlin.
     */
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  abstract fun convertFrameToImage(frame: HybridFrameSpec): HybridImageSpec
  abstract fun convertFrameToImageAsync(frame: HybridFrameSpec): Promise<HybridImageSpec>
  abstract fun convertDepthToImage(depth: HybridDepthSpec): HybridImageSpec
  abstract fun convertDepthToImageAsync(depth: HybridDepthSpec): Promise<HybridImageSpec>
}
