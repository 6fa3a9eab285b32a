/*
 * Exposes a location fix as read-only values: latitude, longitude, altitude, horizontal and
 * vertical accuracy, and timestamp, all as Double, plus an isMock flag. Subclasses supply the
 * values. The base class only links the object to native code through createCxxPart and gives it a
 * fixed toString label.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@DoNotStrip
@Keep
abstract class HybridLocationSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridLocationSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject Location]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridLocationSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  abstract val latitude: Double
  abstract val longitude: Double
  abstract val altitude: Double
  abstract val horizontalAccuracy: Double
  abstract val verticalAccuracy: Double
  abstract val timestamp: Double
  abstract val isMock: Boolean
}
