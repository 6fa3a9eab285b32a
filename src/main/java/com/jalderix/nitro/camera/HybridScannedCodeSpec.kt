/*
 * Extends the scanned-object spec with a string value and an array of corner points, and keeps
 * type and boundingBox from HybridScannedObjectSpec. Its CxxPart subclasses the parent's, so the
 * native side follows the same hierarchy.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip

@Suppress("KotlinJniMissingFunction") // we use fbjni.
abstract class HybridScannedCodeSpec() : HybridScannedObjectSpec() {
  protected open class CxxPart(javaPart: HybridScannedCodeSpec): HybridScannedObjectSpec.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridScannedCodeSpec"
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  abstract val value: String

  /**
   * An array, so its length is set by the subclass; the spec fixes no count.
   */
  @get:DoNotStrip
  @get:Keep
  abstract val cornerPoints: Array<Point>

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject ScannedCode]"
  }

  // Implementations of sub-classes of this HybridObject
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }
}
