/*
 * Extends the scanned-object spec with face-specific values: a numeric faceID, plus roll and yaw
 * angles that are each paired with a Boolean flag.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@Suppress("KotlinJniMissingFunction") // we use fbjni.
abstract class HybridScannedFaceSpec() : HybridScannedObjectSpec() {
  protected open class CxxPart(javaPart: HybridScannedFaceSpec): HybridScannedObjectSpec.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridScannedFaceSpec"
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  abstract val faceID: Double

  @get:DoNotStrip
  @get:Keep
  abstract val hasRollAngle: Boolean

  /**
   * Declared as a non-null Double, so only hasRollAngle can signal that no roll angle is
   * available; the spec itself does not link the two.
   */
  @get:DoNotStrip
  @get:Keep
  abstract val rollAngle: Double

  @get:DoNotStrip
  @get:Keep
  abstract val hasYawAngle: Boolean

  /**
   * Same pairing as rollAngle, here with hasYawAngle.
   */
  @get:DoNotStrip
  @get:Keep
  abstract val yawAngle: Double

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject ScannedFace]"
  }

  // Implementations of sub-classes of this HybridObject
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }
}
