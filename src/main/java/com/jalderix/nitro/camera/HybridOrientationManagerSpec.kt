/*
 * Declares an orientation source that exposes currentOrientation and its source. Callers register
 * a change callback with startOrientationUpdates and end updates with stopOrientationUpdates.
 * startOrientationUpdates_cxx is a private entry point, kept from stripping, that accepts a
 * Func_void_CameraOrientation and forwards it as the Kotlin callback.
 */
package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

@DoNotStrip
@Keep
abstract class HybridOrientationManagerSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridOrientationManagerSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject OrientationManager]"
  }

  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridOrientationManagerSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  abstract val currentOrientation: CameraOrientation
  abstract val source: OrientationSource

  // Methods
  abstract fun startOrientationUpdates(onOrientationChanged: (orientation: CameraOrientation) -> Unit)
  abstract fun stopOrientationUpdates()

  /**
   * Starts updating the orientation.
   */
  @DoNotStrip
  @Keep
  @Suppress("kotlin:S6615")
  private fun startOrientationUpdates_cxx(onOrientationChanged: Func_void_CameraOrientation) {

    // The Func_void_CameraOrientation is passed where `(CameraOrientation) -> Unit` is expected,
    // so it must already be that function type, and no adapter is created here.
    startOrientationUpdates(
      onOrientationChanged = onOrientationChanged
    )
  }
}
