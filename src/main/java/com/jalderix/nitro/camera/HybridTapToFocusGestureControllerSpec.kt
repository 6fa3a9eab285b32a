/*
 * Declares a gesture controller subtype that adds no members to HybridGestureControllerSpec. It
 * contributes only a fixed toString and its own CxxPart, whose native initHybrid creates the
 * matching C++ object.
 */
package com.jalderix.nitro.camera

import com.facebook.jni.HybridData

@Suppress("KotlinJniMissingFunction") // we use fbjni.
abstract class HybridTapToFocusGestureControllerSpec() : HybridGestureControllerSpec() {
  protected open class CxxPart(javaPart: HybridTapToFocusGestureControllerSpec): HybridGestureControllerSpec.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridTapToFocusGestureControllerSpec"
  }

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject TapToFocusGestureController]"
  }

  // Implementations of sub-classes of this HybridObject
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }
}
