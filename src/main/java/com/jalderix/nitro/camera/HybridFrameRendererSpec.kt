package com.jalderix.nitro.camera

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject

/**
 * Represents a Frame Renderer that can render one [Frame] at a time.
 */
@DoNotStrip
@Keep
abstract class HybridFrameRendererSpec: HybridObject() {
  companion object {
    protected const val TAG = "HybridFrameRendererSpec"
  }

  @DoNotStrip
  @Keep
  override fun toString(): String {
    return "[HybridObject FrameRenderer]"
  }

  /**
   * The native part's initHybrid is external, so it is bound by the loaded library at runtime.
   */
  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridFrameRendererSpec): HybridObject.CxxPart(javaPart) {
    protected open external override fun initHybrid(): HybridData
  }

  /**
   * Native code calls this through JNI, so shrinking must not rename or remove it.
   */
  @DoNotStrip
  @Keep
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  /**
   * Render the given [Frame].
   */
  abstract fun renderFrame(frame: HybridFrameSpec)
}
