/*
 * Declares a gesture controller subtype with no members beyond HybridGestureControllerSpec. Only
 * its type, its fixed toString and its own CxxPart, created fresh by createCxxPart, set it apart.
 */
package com.jalderix.nitro.camera

import com.facebook.jni.HybridData

@Suppress("KotlinJniMissingFunction") // we use fbjni.
abstract class HybridZoomGestureControllerSpec() : HybridGestureControllerSpec() {
  protected open class CxxPart(javaPart: HybridZoomGestureControllerSpec): HybridGestureControllerSpec.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridZoomGestureControllerSpec"
  }

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject ZoomGestureController]"
  }

  // Implementations of sub-classes of this HybridObject
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }
}
