/*
 * Exposes a metering point as read-only coordinates in two forms, normalized and relative, and
 * each form has an X, a Y and a size. Subclasses supply the values, and the base class links them
 * to native code through createCxxPart.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@DoNotStrip
@Keep
abstract class HybridMeteringPointSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridMeteringPointSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject MeteringPoint]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridMeteringPointSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  abstract val normalizedX: Double
  abstract val normalizedY: Double
  abstract val normalizedSize: Double
  abstract val relativeX: Double
  abstract val relativeY: Double
  /**
   * This is the only nullable property here, so callers must handle a missing relative size.
   */
  abstract val relativeSize: Double?
}
