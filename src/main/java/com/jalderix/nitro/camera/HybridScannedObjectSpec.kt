/*
 * Base spec for scanned objects, extended here by HybridScannedCodeSpec and HybridScannedFaceSpec.
 * It declares only the object's type and bounding box, and binds its own CxxPart to native code.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@Suppress("KotlinJniMissingFunction") // we use fbjni.
abstract class HybridScannedObjectSpec() : HybridObject() {
  /**
   * Left open so that subclass CxxParts can derive from it, as the code and face specs do.
   */
  protected open class CxxPart(javaPart: HybridScannedObjectSpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridScannedObjectSpec"
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  abstract val type: ScannedObjectType

  @get:DoNotStrip
  @get:Keep
  abstract val boundingBox: BoundingBox

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject ScannedObject]"
  }

  // Implementations of sub-classes of this HybridObject
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }
}
